package cft.isd.ui.view.api;

/** Документ для показа пользователю */
public interface DocumentInfo {

	/** Документ, преобразованный XSL в HTML */
	String getTransformedDocument();

	/**
	 * May be null or empty; no attachments panel is shown then.
	 */
	AttachmentInfo[] getAttachmentInfos();
}
