/*
 * Password checks in which only a zero-length array counts as empty; equality compares contents,
 * and a null array equals only another null.
 */
package cft.isd.ui;

import java.util.Arrays;

public class AcceptPasswordController {

	 protected boolean isEmpty(char[] code) {
        return Arrays.equals(code, new char[]{});
    }

    protected boolean isNotEquals(char[] code, char[] confirm) {
        return !Arrays.equals(code, confirm);
    }

}
