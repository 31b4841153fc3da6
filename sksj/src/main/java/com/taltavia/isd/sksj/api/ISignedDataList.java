/*
 * Result of signing a whole query: an overall status and the tokens for each item.
 */
package com.taltavia.isd.sksj.api;

import java.util.List;

public interface ISignedDataList {
    int getStatus();

    List<ISignedDataToken> getSignedDataArray();
}
