/*
 * Keeps an ordered list of documents, each with an optional URI, behind a two-state flag. While
 * the flag is off, documents can be added, given URIs, cleared or read as a whole, but single
 * reads are refused. After block() the reverse holds, so callers fill the queue, block, read
 * entries by index, then unblock. getAll refuses an empty queue and hands back the live internal
 * list.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.base.SKSJLogger;

import com.taltavia.isd.sksj.core.SKSJException;

import java.util.ArrayList;
import java.util.List;

class DocumentsQueueValidator {

	protected static SKSJLogger logger = new SKSJLogger(DocumentsQueueValidator.class);

	/**
	 * Insertion order gives the indexes used by addURI and get.
	 */
	private List<DocHolder> documentsQueue;


	DocumentsQueueValidator() {
		documentsQueue = new ArrayList<DocHolder>();
	}


	public void addDocument(String doc) throws SKSJException {
		validatePermission();
		documentsQueue.add(new DocHolder(doc));
	}

	/**
	 * An out-of-range index surfaces as the raw IndexOutOfBoundsException from the list, unlike
	 * get, which translates it.
	 */
	public void addURI(String uri, int index)throws SKSJException {
		validatePermission();
		documentsQueue.get(index).setURI(uri);
	}

	public void addDocumentWithURI(String doc, String uri) throws SKSJException {
		validatePermission();
		documentsQueue.add(new DocHolder(doc).setURI(uri));
	}

	public void clear() throws SKSJException {
		validatePermission();
		documentsQueue.clear();
	}

	/**
	 * The returned list is the field itself, so later clear calls empty what the caller holds.
	 */
	public List<DocHolder> getAll() throws SKSJException {
		validatePermission();
		if (documentsQueue.size() == 0) {
			throw new SKSJException.NoDocumentException();
		}
		return documentsQueue;
	}

	/**
	 * Works only after block(). A bad index becomes IncorrectOptionException carrying the list's
	 * message.
	 */
	public DocHolder get(int index) throws SKSJException {
		checkSignByOneMode();
		try {
			return documentsQueue.get(index);
		} catch (IndexOutOfBoundsException ex) {
			throw new SKSJException.IncorrectOptionException(ex.getMessage());
		}
	}


	/**
	 * True between block() and unblock(). Every mutator checks it through validatePermission, and
	 * get checks it through checkSignByOneMode.
	 */
	private boolean startSignQueueByOne = false;

	public void block() {
		logger.debug("start SignQueueByOne");
		startSignQueueByOne = true;
	}

	public void unblock() {
		logger.debug("stop SignQueueByOne");
		startSignQueueByOne = false;
	}

	private void validatePermission() throws SKSJException {
		logger.debug("validate permission");
		if (startSignQueueByOne) {
			throw new SKSJException.AccessDeniedException("Not acceptable state, start SIGN_BY_ONE mode");
		}
	}

	private void checkSignByOneMode() throws SKSJException {
		logger.debug("check SignByOneMode");
		if (!startSignQueueByOne) {
			throw new SKSJException.AccessDeniedException("Not acceptable state, require SIGN_BY_ONE mode");
		}
	}


	public class DocHolder {
		private String doc;
		private String uri;

		DocHolder(String doc) {
			this.doc = doc;
		}

		public String getDoc() {
			return doc;
		}

		public String getUri() {
			return uri;
		}

		/**
		 * Returns this so a holder can be built and given a URI in one expression, as
		 * addDocumentWithURI does.
		 */
		public DocHolder setURI(String uri) {
			this.uri = uri;
			return this;
		}
	}

}
