/*
 * Exercises QuickTableViewer against a real SWT table. Each test builds a fresh Shell and
 * TableViewer, generates columns from Row's annotations, sets the three ROWS and reads cell text
 * back. Header clicks are simulated by firing Selection events on a column. Column ids passed to
 * setLabelProvider, getTableViewerColumn and setSorter are the annotation positions (1 to 3). The
 * helpers cells and click take the 0-based table index instead, so id 2 is index 1.
 */
package an.quicktableviewer.quicktableviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import an.quicktableviewer.annotations.QtvColumn;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QuickTableViewerTest {

	public static class Row {
		private final String title;
		private final Integer count;
		private final String tag;

		Row(String title, Integer count, String tag) {
			this.title = title;
			this.count = count;
			this.tag = tag;
		}

		/**
		 * Declared before Title but given position 2; the first test checks that table order
		 * follows position, not declaration order.
		 */
		@QtvColumn(columnPosition = 2, columnName = "Count", columnWidth = 60)
		public Integer getCount() {
			return count;
		}

		@QtvColumn(columnPosition = 1, columnName = "Title", columnWidth = 120)
		public String getTitle() {
			return title;
		}

		// Optional is not Comparable
		@QtvColumn(columnPosition = 3, columnName = "Tag", columnWidth = 50)
		public Optional<String> getTag() {
			return Optional.of(tag);
		}

		/**
		 * Has no annotation, so no column is made for it and the table has exactly three columns.
		 */
		public String getHidden() {
			return "hidden";
		}
	}

	/**
	 * The null title shows as an empty cell. Counts 2, 10, 1 and tags a, C, B in mixed case give
	 * the sort tests distinct orders to check.
	 */
	private static final List<Row> ROWS = List.of(new Row("beta", 2, "a"), new Row(null, 10, "C"),
			new Row("Alpha", 1, "B"));

	/**
	 * JUnit creates a new test instance per test method, so each test starts with an unused
	 * viewer.
	 */
	private final QuickTableViewer qtv = new QuickTableViewer();
	private Shell shell;
	private TableViewer tv;

	@BeforeEach
	void open() {
		shell = new Shell(Display.getDefault());
		tv = new TableViewer(shell);
		tv.setContentProvider(ArrayContentProvider.getInstance());
	}

	@AfterEach
	void close() {
		// Disposing the shell also disposes the table and its columns made in the test.
		shell.dispose();
	}

	// The cells of one column, top to bottom
	private String cells(int index) {
		// A null title appears as an empty string, so "beta,Alpha," ends with an empty cell.
		return Arrays.stream(tv.getTable().getItems()).map(i -> i.getText(index)).collect(Collectors.joining(","));
	}

	private void click(int index) {
		tv.getTable().getColumn(index).notifyListeners(SWT.Selection, new Event());
	}

	private static ColumnLabelProvider label(String prefix) {
		return new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// The text depends only on the count, so the prefix alone shows which provider
				// labelled a column.
				return prefix + ((Row) element).getCount();
			}
		};
	}

	@Test
	void fullTableBuildsAnnotatedColumnsInPositionOrderAndShowsValues() {
		qtv.doGenerateTableViewerFull(tv, Row.class);
		qtv.setInput(ROWS);
		Table table = tv.getTable();
		assertEquals(3, table.getColumnCount());
		assertEquals("Title,Count,Tag", Arrays.stream(table.getColumns()).map(c -> c.getText())
				.collect(Collectors.joining(",")));
		assertEquals(List.of(120, 60, 50), Arrays.stream(table.getColumns()).map(c -> c.getWidth())
				.collect(Collectors.toList()));
		assertEquals("beta,Alpha,", cells(0));
		assertEquals("2,1,10", cells(1));
	}

	@Test
	void headerClickSortsDescendingThenToggles() {
		qtv.doGenerateTableViewerFull(tv, Row.class);
		qtv.setInput(ROWS);
		Table table = tv.getTable();
		// The first click sorts Count descending (10,2,1); the second flips it to ascending.
		click(1);
		assertEquals("10,2,1", cells(1));
		assertEquals(table.getColumn(1), table.getSortColumn());
		assertEquals(SWT.DOWN, table.getSortDirection());
		click(1);
		assertEquals("1,2,10", cells(1));
		assertEquals(SWT.UP, table.getSortDirection());
	}

	@Test
	void nullSortsLowestAndOtherValuesByUpperCasedText() {
		qtv.doGenerateTableViewerFull(tv, Row.class);
		qtv.setInput(ROWS);
		click(2);
		// Tags render as "Optional[a]" and so on; upper-cased, "OPTIONAL[A]" sorts below
		// "OPTIONAL[C]", so descending puts a last, though raw text would place 'a' after 'C'.
		assertEquals("Optional[C],Optional[B],Optional[a]", cells(2));
		click(0);
		assertEquals("beta,Alpha,", cells(0));
		click(0);
		// Ascending puts the null title first.
		assertEquals(",Alpha,beta", cells(0));
	}

	@Test
	void columnsOnlyAreLabelledByTheCaller() {
		qtv.doGenerateTableViewer(tv, Row.class);
		for (int id = 1; id <= 3; id++) {
			qtv.setLabelProvider(id, label("c" + id + ":"));
		}
		qtv.setInput(ROWS);
		// Index 0 is column id 1, so every cell carries c1: followed by the row's count.
		assertEquals("c1:2,c1:10,c1:1", cells(0));
		assertEquals("c3:2,c3:10,c3:1", cells(2));
	}

	@Test
	void setLabelProviderReplacesOneColumnsText() {
		qtv.doGenerateTableViewerFull(tv, Row.class);
		// Only column id 2 is replaced; Title keeps its generated text.
		qtv.setLabelProvider(2, label("n"));
		qtv.setInput(ROWS);
		assertEquals("beta,Alpha,", cells(0));
		assertEquals("n2,n1,n10", cells(1));
	}

	@Test
	void columnsAreFoundByIdAndByHeaderText() {
		qtv.doGenerateTableViewerFull(tv, Row.class);
		assertEquals("Count", qtv.getTableViewerColumn(2).getColumn().getText());
		assertNull(qtv.getTableViewerColumn(9));
		assertEquals(3, qtv.getColumnIdFromColumnname("Tag"));
		assertEquals(Integer.MIN_VALUE, qtv.getColumnIdFromColumnname("Nope"));
	}

	@Test
	void columnsOwnSorterOrdersTheRowsOnHeaderClick() {
		qtv.doGenerateTableViewerFull(tv, Row.class);
		qtv.setSorter("Title", new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				return Integer.compare(Objects.toString(((Row) e1).getTitle(), "").length(),
						Objects.toString(((Row) e2).getTitle(), "").length());
			}
		});
		qtv.setInput(ROWS);
		// Sorting Count first checks that clicking Title then switches to Title's own comparator,
		// descending by length: Alpha 5, beta 4, null as 0.
		click(1);
		click(0);
		assertEquals("Alpha,beta,", cells(0));
		click(0);
		assertEquals(",beta,Alpha", cells(0));
	}
}
