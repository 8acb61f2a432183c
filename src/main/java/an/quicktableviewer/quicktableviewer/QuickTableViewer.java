/*
 * Builds the columns, cell text and click-to-sort behaviour of a JFace TableViewer from the public
 * methods of a class that carry the QtvColumn annotation. doGenerateTableViewerFull collects those
 * methods, orders them by columnPosition, creates one column per method with the annotated name
 * and width, and turns each method into a MethodHandle. It then installs label providers and one
 * shared comparator, while doGenerateTableViewer stops after the handles. Three instance lists are
 * filled in step and read by index, so the method, the mapping and the label provider at index i
 * all belong to the same column. Later calls keyed by column id or header text let a caller
 * replace a column's label provider or sort rule.
 */
package an.quicktableviewer.quicktableviewer;

import an.quicktableviewer.annotations.QtvColumn;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class QuickTableViewer {

	/**
	 * Filled from getMethods(); being a set, the repeated scans in _sortMethodsByColumnPos add no
	 * method twice.
	 */
	private final Set<Method> setMethods = new HashSet<Method>();
	/**
	 * Annotated methods in ascending columnPosition; index i here matches index i in
	 * qtvMappingsList, which _convertMethodToMethodHandle relies on.
	 */
	private final List<Method> listMethods = new ArrayList<>();
	/**
	 * One entry per column. The list index is what label providers, the comparator and selection
	 * adapters use, while columnId holds the annotation's position and is what the public setters
	 * match against.
	 */
	private final List<QtvMappings> qtvMappingsList = new ArrayList<>();

	private final class QtvMappingListSorter implements Comparator<QtvMappings> {
		@Override
		public int compare(QtvMappings o1, QtvMappings o2) {
			return Integer.compare(o1.getColumnId(), o2.getColumnId());
		}
	}

	private final class QtvMappings {
		private MethodHandle methodHandle;
		private TableViewerColumn tblColumn;
		private int columnId;
		private QtvLabelProvider labelProvider;

		public MethodHandle getMethodHandle() {
			return methodHandle;
		}

		public void setMethodHandle(MethodHandle methodHandle) {
			this.methodHandle = methodHandle;
		}

		public TableViewerColumn getTblColumn() {
			return tblColumn;
		}

		public void setTblColumn(TableViewerColumn tblColumn) {
			this.tblColumn = tblColumn;
		}

		public int getColumnId() {
			return columnId;
		}

		public void setColumnId(int columnId) {
			this.columnId = columnId;
		}

		private ViewerComparator viewerComparator;

		public void setViewerComparator(ViewerComparator viewerComparator) {
			this.viewerComparator = viewerComparator;
		}

		public ViewerComparator getViewerComparator() {
			return viewerComparator;
		}

	}

	public class QtvLabelProvider extends ColumnLabelProvider {
		public QtvLabelProvider() {
		};

		/**
		 * Index into qtvMappingsList; the no-argument constructor leaves it at 0, so such a
		 * provider shows the first column's value.
		 */
		int iPos = 0;

		QtvLabelProvider(int i) {
			this.iPos = i;
		}

		@Override
		public String getText(Object element) {
			String strTemp = "";
			try {
				// Calls the column's handle with the row object as its only argument. A null
				// result shows as empty text, and any failure, including a handle left null, is
				// printed and also yields empty text.
				Object oValue = qtvMappingsList.get(iPos).methodHandle.invoke(element);
				if (oValue != null) {
					strTemp = String.valueOf(oValue);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return strTemp;
		}
	}

	/**
	 * A single instance is shared by every column. propertyIndex is a qtvMappingsList index, not a
	 * columnId.
	 */
	class QtvViewerComparator extends ViewerComparator {
		int index;

		private int propertyIndex;
		private static final int DESCENDING = 1;
		/**
		 * 1 means descending and 0 ascending; setColumn flips between them with 1 - direction.
		 */
		private int direction = DESCENDING;

		QtvViewerComparator() {
			this.propertyIndex = 0;
			direction = DESCENDING;
		}

		@SuppressWarnings({ "unchecked", "static-access" })
		public int compare(Viewer viewer, Object obj1, Object obj2) {
			Comparable comparable1, comparable2;
			String comparatorString1, comparatorString2;
			Object oValue1, oValue2;
			int compare = 0;

			try {
				oValue1 = qtvMappingsList.get(propertyIndex).getMethodHandle().invoke(obj1);
				oValue2 = qtvMappingsList.get(propertyIndex).getMethodHandle().invoke(obj2);

				// Nulls rank below any value, and two identical references, or two nulls, compare
				// equal.
				if (oValue1 == oValue2) {
					compare = 0;
				} else {
					if (oValue1 == null) {
						compare = -1;
					} else if (oValue2 == null) {
						compare = 1;
					} else {
						// compareTo between values of different types can throw; the catch prints
						// it and compare stays 0. Non-Comparable values compare by upper-cased
						// text, so "abc" and "ABC" tie.
						if ((oValue1 instanceof Comparable) && (oValue2 instanceof Comparable)) {
							comparable1 = (Comparable) oValue1;
							comparable2 = (Comparable) oValue2;
							compare = comparable1.compareTo(comparable2);
						} else {
							comparatorString1 = String.valueOf(oValue1).toUpperCase();
							comparatorString2 = String.valueOf(oValue2).toUpperCase();
							compare = comparatorString1.compareTo(comparatorString2);
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// A column's own sorter, given by setSorter, replaces the comparison above.
			if (qtvMappingsList.get(propertyIndex).getViewerComparator() != null) {
				compare = qtvMappingsList.get(propertyIndex).getViewerComparator().compare(viewer, obj1, obj2);
			}
			// Example: values 3 and 5 give a negative result, and descending turns it positive, so
			// 5 is listed above 3.
			if (direction == DESCENDING) {
				compare *= -1;
			}
			return compare;
		}

		/**
		 * Returns the SWT arrow constant that the table's setSortDirection expects, not the raw 0
		 * or 1.
		 */
		public int getDirection() {
			int iIcon;
			if (direction == DESCENDING) {
				iIcon = SWT.DOWN;
			} else {
				iIcon = SWT.UP;
			}
			return iIcon;
		}

		/**
		 * The starting state is column 0, descending. So the first click on column 0 sorts it
		 * ascending, while the first click on any other column sorts descending.
		 */
		public void setColumn(int column) {
			if (column == propertyIndex) {
				// Same column as last sort; toggle the direction
				direction = 1 - direction;
			} else {
				// New column; start with a descending sort
				this.propertyIndex = column;
				direction = DESCENDING;
			}
		}
	}

	TableViewer tableViewer;

	public TableViewer doGenerateTableViewerFull(final TableViewer tv, Class<?> clazz) {
		tableViewer = tv;
		tableViewer.getTable().setHeaderVisible(true);
		// Columns must exist before handle conversion, which indexes qtvMappingsList. Label
		// providers and comparators come last because they read those handles.
		_generateTableViewerColumns(tableViewer, _sortMethodsByColumnPos(clazz));
		_convertMethodToMethodHandle();
		_generateLabelProvider();
		_generateViewerComparators();

		return tableViewer;
	}

	private Set<Method> _getAnnotatedMethodsColumnPos(Class<?> clazz) {
		for (int i = 0; i < (clazz.getMethods().length); i++) {
			Method methodTemp = clazz.getMethods()[i];
			QtvColumn qtvColumn = methodTemp.getAnnotation(QtvColumn.class);
			if (qtvColumn != null) {
				setMethods.add(methodTemp);
			}
		}
		return setMethods;
	}

	private List<Method> _sortMethodsByColumnPos(Class<?> clazz) {
		int iAnnotationCount = _getAnnotatedMethodsColumnPos(clazz).size();
		List<Method> listMethodsTemp = new ArrayList<Method>(_getAnnotatedMethodsColumnPos(clazz));
		// Keying by columnPosition both sorts the methods and keeps one method per position. With
		// duplicate positions, the method met later in the set's iteration order replaces the
		// earlier one.
		TreeMap<Integer, Method> map = new TreeMap<Integer, Method>();
		for (int i = 0; i < iAnnotationCount; i++) {
			map.put((listMethodsTemp.get(i)).getAnnotation(QtvColumn.class).columnPosition(), (listMethodsTemp.get(i)));
		}
		listMethods.addAll(map.values());
		return listMethods;
	}

	private void _generateTableViewerColumns(TableViewer tv, List<Method> ml) {
		for (int i = 0; i < ml.size(); i++) {
			qtvMappingsList.add(new QtvMappings());
			qtvMappingsList.get(i).setTblColumn(new TableViewerColumn(tv, SWT.NONE));
			QtvColumn qtvColumn = ml.get(i).getAnnotation(QtvColumn.class);
			if ((qtvColumn != null)) {
				qtvMappingsList.get(i).getTblColumn().getColumn().setText(qtvColumn.columnName());
				qtvMappingsList.get(i).getTblColumn().getColumn().setWidth(qtvColumn.columnWidth());
				qtvMappingsList.get(i).setColumnId(qtvColumn.columnPosition());
			}
		}
		// The methods already arrive in position order, so this sort keeps list index and column
		// position aligned.
		Collections.sort(qtvMappingsList, new QtvMappingListSorter());
		System.out.print(".");
	}

	private final class QtvSelectionAdapter extends SelectionAdapter {
		private final QtvViewerComparator qtvComparator;
		private final int iPos;

		private QtvSelectionAdapter(QtvViewerComparator qtvComparator, int iPos) {
			this.qtvComparator = qtvComparator;
			this.iPos = iPos;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Redraw stays off while the sort column and arrow change. The refresh re-sorts the
			// rows with the comparator just updated.
			tableViewer.getTable().setRedraw(false);
			qtvComparator.setColumn(iPos);
			tableViewer.getTable().setSortDirection(qtvComparator.getDirection());
			tableViewer.getTable().setSortColumn(qtvMappingsList.get(iPos).getTblColumn().getColumn());
			tableViewer.refresh();
			tableViewer.getTable().setRedraw(true);

		}
	}

	private void _convertMethodToMethodHandle() {
		for (int i = 0; i < listMethods.size(); i++) {
			try {
				// A public getter of a non-public model class is reachable only this way.
				listMethods.get(i).setAccessible(true);
				// The lookup belongs to this class. If unreflect fails, the trace is printed and
				// that column's handle stays null.
				qtvMappingsList.get(i).setMethodHandle(MethodHandles.lookup().unreflect(listMethods.get(i)));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	private void _generateLabelProvider() {
		for (int i = 0; i < qtvMappingsList.size(); i++) {
			qtvMappingsList.get(i).getTblColumn().setLabelProvider(new QtvLabelProvider(i));
		}
	}

	private void _generateViewerComparators() {
		final QtvViewerComparator qtvComparator = new QtvViewerComparator();
		tableViewer.setComparator(qtvComparator);
		for (int i = 0; i < qtvMappingsList.size(); i++) {
			qtvMappingsList.get(i).getTblColumn().getColumn()
					.addSelectionListener(new QtvSelectionAdapter(qtvComparator, i));
		}
	}

	/**
	 * Matches the annotation's position, not the list index, and returns null when no column has
	 * that id.
	 */
	private TableViewerColumn _getTableViewerColumn(int columnNumber) {
		TableViewerColumn tableViewerColumn = null;
		for (int i = 0; i < qtvMappingsList.size(); i++) {
			if (columnNumber == qtvMappingsList.get(i).getColumnId()) {
				tableViewerColumn = qtvMappingsList.get(i).getTblColumn();
				break;
			}
		}
		return tableViewerColumn;
	}

	public TableViewerColumn getTableViewerColumn(int columnNumber) {
		return _getTableViewerColumn(columnNumber);
	}

	private void _setInput(Object input) {
		// The input goes to the viewer as is for virtual and non-virtual tables. This class sets
		// no content provider, so the caller supplies one before this call.
		if ((tableViewer.getTable().getStyle() & SWT.VIRTUAL) == SWT.VIRTUAL) {
			tableViewer.setInput(input);
		} else {
			tableViewer.setInput(input);
		}
	}

	public void setInput(Object input) {
		_setInput(input);
	}

	/**
	 * Replaces the generated provider of each column whose columnId matches; an unknown id changes
	 * nothing.
	 */
	private void _setLabelProvider(int columnId, ColumnLabelProvider columnLabelProvider) {
		for (int i = 0; i < qtvMappingsList.size(); i++) {
			if (columnId == qtvMappingsList.get(i).getColumnId()) {
				qtvMappingsList.get(i).getTblColumn().setLabelProvider(columnLabelProvider);
			}
		}
	}

	public void setLabelProvider(int columnId, ColumnLabelProvider columnLabelProvider) {
		_setLabelProvider(columnId, columnLabelProvider);
	}

	/**
	 * Installs no label providers and no comparator, so columns show no text until
	 * setLabelProvider is called, and header clicks do not sort.
	 */
	public TableViewer doGenerateTableViewer(final TableViewer tv, Class<?> clazz) {
		tableViewer = tv;
		tableViewer.getTable().setHeaderVisible(true);
		_generateTableViewerColumns(tableViewer, _sortMethodsByColumnPos(clazz));
		_convertMethodToMethodHandle();
		return tableViewer;
	}

	/**
	 * A stored sorter takes over that column's comparison inside QtvViewerComparator, with the
	 * direction flip still applied. It only takes effect after doGenerateTableViewerFull has
	 * installed that comparator.
	 */
	private void _setSorter(int columnId, ViewerComparator sorter) {
		for (int i = 0; i < qtvMappingsList.size(); i++) {
			if (columnId == qtvMappingsList.get(i).getColumnId()) {
				qtvMappingsList.get(i).setViewerComparator(sorter);
			}
		}
	}

	public void setSorter(int columnId, ViewerComparator sorter) {
		_setSorter(columnId, sorter);
	}

	@SuppressWarnings("static-access")
	public int getColumnIdFromColumnname(String columnName) {
		int columnId = Integer.MIN_VALUE;
		for (int i = 0; i < qtvMappingsList.size(); i++) {
			if (qtvMappingsList.get(i).getTblColumn().getColumn().getText().equals(columnName)) {
				columnId = qtvMappingsList.get(i).getColumnId();
			}
		}
		return columnId;
	}

	public void setSorter(String columnName, ViewerComparator sorter) {
		_setSorter(getColumnIdFromColumnname(columnName), sorter);
	}
}
