/*
 * One attachment: its name, its location, and open and save actions.
 */
package cft.isd.ui.view.api;

/** Вложенный файл документа */
public interface AttachmentInfo {

	String getName();

	String getLocation();

	void open();

	void save();
}
