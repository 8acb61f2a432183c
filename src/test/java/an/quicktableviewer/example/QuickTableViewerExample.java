/*
 * Builds a desktop window showing four books, with columns taken from the annotated getters of
 * Book. The TableViewer gets an array content provider first. QuickTableViewer then generates the
 * columns from Book.class, and the list is handed over as input. The SWT event loop runs until the
 * shell is closed, and then the display is disposed.
 */
package an.quicktableviewer.example;

import an.quicktableviewer.annotations.QtvColumn;
import an.quicktableviewer.quicktableviewer.QuickTableViewer;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens a window with a table of books; click a header to sort by that column.
 */
public class QuickTableViewerExample {

	public static class Book {
		private final String title;
		private final String author;
		private final int year;

		public Book(String title, String author, int year) {
			this.title = title;
			this.author = author;
			this.year = year;
		}

		@QtvColumn(columnPosition = 1, columnName = "Title", columnWidth = 200)
		public String getTitle() {
			return title;
		}

		// null for an anonymous book; its cell stays empty
		@QtvColumn(columnPosition = 2, columnName = "Author", columnWidth = 150)
		public String getAuthor() {
			return author;
		}

		@QtvColumn(columnPosition = 3, columnName = "Year", columnWidth = 80)
		public int getYear() {
			return year;
		}
	}

	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("QuickTableViewer example");
		shell.setLayout(new FillLayout());
		TableViewer tv = new TableViewer(shell, SWT.BORDER | SWT.FULL_SELECTION);
		// ArrayContentProvider turns the List given to setInput into one row per element.
		tv.setContentProvider(ArrayContentProvider.getInstance());
		QuickTableViewer qtv = new QuickTableViewer();
		// Columns are generated from Book's annotations before any input arrives.
		qtv.doGenerateTableViewerFull(tv, Book.class);
		qtv.setInput(List.of(new Book("Moby Dick", "Herman Melville", 1851),
				new Book("Beowulf", null, 1000),
				new Book("Emma", "Jane Austen", 1815),
				new Book("Dracula", "Bram Stoker", 1897)));
		shell.setSize(480, 220);
		shell.open();
		// readAndDispatch returns false once the event queue is empty; sleep then blocks until the
		// next event, so the loop does not spin.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
