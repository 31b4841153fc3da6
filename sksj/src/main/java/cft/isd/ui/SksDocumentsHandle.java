/*
 * Collects DocumentInfo entries in insertion order and hands them out as an array for the
 * signature confirmation dialog.
 */
package cft.isd.ui;

import cft.isd.ui.view.api.DocumentInfo;

import java.util.ArrayList;
import java.util.List;

class SksDocumentsHandle {
	
	private List<DocumentInfo> docsInfo = new ArrayList<>();
	
	public void add(DocumentInfo documentInfo) {
		docsInfo.add(documentInfo);
	}
	
	public int getSize() {
		return docsInfo.size();
	}
	
	public DocumentInfo[] getDocumentInfos() {
		// Each call returns a new array, so later adds do not change arrays already handed out.
		return docsInfo.toArray(new DocumentInfo[docsInfo.size()]);
	}
	
}
