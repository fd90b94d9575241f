package coldfusion.util;

/**
 * An object that cfdump shows as a label over a struct of its properties.
 */
public interface CFDumpable {

	String getLabel();

	Object getMetadata();
}
