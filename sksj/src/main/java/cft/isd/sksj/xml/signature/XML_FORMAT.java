package cft.isd.sksj.xml.signature;

/**
 * Форматы XML подписи; id - индекс в values(), по нему XMLSignatureFactory выбирает формат.
 */
public enum XML_FORMAT {
	OLD_SKSB,		// формат appmod (старый СКСБ), по умолчанию
	X_STANDARD;		// XMLDSig (Apache Santuario)

	/**
	 * The id is the ordinal, so reordering or inserting constants changes the id of every later
	 * format.
	 */
	public int getId() {
		return ordinal();
	}
}
