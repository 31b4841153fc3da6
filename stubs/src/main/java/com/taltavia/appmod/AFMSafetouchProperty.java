// Stand-in for com.taltavia.appmod.AFMSafetouchProperty of the maker's "appmod" XML-signature library:
// the signature property marking a signature made with a SafeTouch device (value: its data, may be null).
package com.taltavia.appmod;

public class AFMSafetouchProperty extends SignatureProperty {
    public AFMSafetouchProperty(String value) {
        super("afm_safetouch", value);
    }
}
