/*
 * Front end for XML signing that queues documents through DocumentsQueueValidator and signs them
 * in one of two flows. signAll converts the queue, shows a confirmation, signs the whole batch and
 * clears the queue. Alternatively, start converts the queue and blocks it, signByOne signs entries
 * by index from that snapshot, and stop unblocks and clears. signSingle bypasses the queue.
 * prepareData turns each queued entry into a DataToken, with one remote-URI attachment when a URI
 * was set.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.SksjView;

import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;
import com.taltavia.isd.sksj.core.SKSJException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class SKSJXmlSignature {

	protected static SKSJLogger logger = new SKSJLogger(SKSJXmlSignature.class);

	private DocumentsQueueValidator documentsQueueValidator = new DocumentsQueueValidator();
	/**
	 * Snapshot made by start or signAll. signByOne indexes into it.
	 */
	private DataToken[] dataTokens;

	public void addDocument(String doc) throws SKSJException {
		documentsQueueValidator.addDocument(doc);
	}

	public void addDocumentWithURI(String doc, String uri) throws SKSJException {
		documentsQueueValidator.addDocumentWithURI(doc, uri);
	}

	public void addURI(String uri, int index) throws SKSJException {
		documentsQueueValidator.addURI(uri, index);
	}

	public void clear() throws SKSJException {
		documentsQueueValidator.clear();
	}


	/**
	 * getAll throws on an empty queue. The queue is blocked only after the confirmation returns,
	 * so an exception there leaves it unblocked.
	 */
	public boolean start() throws SKSJException {

		List<DocumentsQueueValidator.DocHolder> documentsQueue = documentsQueueValidator.getAll();

		dataTokens = prepareData(documentsQueue);

		SksjView.showSignatureConfirmation(dataTokens);

		documentsQueueValidator.block();
		return true;
	}


	/**
	 * Unblocks first, because clear is refused while the queue is blocked.
	 */
	public void stop() throws SKSJException {
		documentsQueueValidator.unblock();
		documentsQueueValidator.clear();
	}


	/**
	 * Refused with AccessDeniedException while start mode is active. The finally block empties the
	 * queue even when signing fails.
	 */
	public ISignedDataList signAll(PrivateKey key, X509Certificate x509Certificate,
								   boolean isSafeTouchPresent, String version,
								   int meaning,
								   String digestMethodUri) throws SKSJException {

		List<DocumentsQueueValidator.DocHolder> documentsQueue = documentsQueueValidator.getAll();

		dataTokens = prepareData(documentsQueue);

		SksjView.showSignatureConfirmation(dataTokens);

		try {
			return XmlSignatureWorker.createSignature(dataTokens, key, x509Certificate,
					isSafeTouchPresent, version,meaning,
					digestMethodUri);
		} finally {
			clear();
		}
	}


	public ISignedDataToken signByOne(int index,
									  PrivateKey key,
									  X509Certificate x509Certificate,
									  boolean isSafeTouchPresent,
									  String version,
									  int meaning,
									  String digestMethodUri) throws SKSJException {

		// Used only as a guard: it refuses outside start mode and turns a bad index into
		// IncorrectOptionException. The return value is ignored, and the token comes from the
		// dataTokens snapshot.
		documentsQueueValidator.get(index);

		return XmlSignatureWorker.createSignature(dataTokens[index], key, x509Certificate,
				isSafeTouchPresent,
				version,
				meaning,
				digestMethodUri);
	}


	public String signSingle(String doc,
							 PrivateKey key,
							 X509Certificate x509Certificate,
							 boolean isSafeTouchPresent,
							 String version,
							 int meaning,
							 String digestMethodUri) throws SKSJException {

		// Attachments come from SKSJAttachHandler rather than from a queued URI.
		DataToken dataToken = DataToken.create(doc, SKSJAttachHandler.getAttaches());

		SksjView.showSignatureConfirmation(dataToken);

		return XmlSignatureWorker.createSignature(dataToken, key, x509Certificate, isSafeTouchPresent,version,meaning, digestMethodUri).getSignedDocument();
	}


	/**
	 * For example, a queue of ("A", no URI) and ("B", "u") yields a token for A with null
	 * attachments and a token for B with one AttachmentToken whose remote URI is "u".
	 */
	private DataToken[] prepareData(List<DocumentsQueueValidator.DocHolder> documentsQueue) throws SKSJException {

		DataToken[] dataTokens = new DataToken[documentsQueue.size()];

		for (int i = 0; i < documentsQueue.size(); i++) {
			DocumentsQueueValidator.DocHolder docHolder = documentsQueue.get(i);
			AttachmentToken[] attachments;
			if (docHolder.getUri() == null) {
				attachments = null;
			} else {
				AttachmentToken fileReference = new AttachmentToken();
				fileReference.setRemoteUri(docHolder.getUri());
				attachments = new AttachmentToken[]{fileReference};
			}

			dataTokens[i] = DataToken.create(docHolder.getDoc(), attachments);
		}

		return dataTokens;
	}

}
