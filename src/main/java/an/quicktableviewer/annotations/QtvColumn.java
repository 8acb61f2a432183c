package an.quicktableviewer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public getter as a table column: its position, header text and width.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface QtvColumn {
	/**
	 * Orders the columns left to right and is also the column id used for lookups.
	 */
	int columnPosition();

	String columnName();

	int columnWidth();
}
