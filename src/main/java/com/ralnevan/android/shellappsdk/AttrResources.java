/*
 * Holds a set of integer resource identifiers under the nested Attr class; the fields are static
 * but not final, so each read sees whatever value the field holds at that moment.
 */
package com.ralnevan.android.shellappsdk;

public final class AttrResources {
    public static final class Attr {
        public static int Theme_IAPTheme = 2130968576;
        public static int WalletFragmentDefaultDetailsTextAppearance = 2130968577;
        public static int WalletFragmentDefaultDetailsHeaderTextAppearance = 2130968578;
        public static int WalletFragmentDefaultButtonTextAppearance = 2130968579;
        public static int WalletFragmentDefaultStyle = 2130968580;
        public static int RalnevanSASFullscreenDialog = 2130968581;
        public static int RalnevanSASProductChooserDialog = 2130968582;
    }
}
