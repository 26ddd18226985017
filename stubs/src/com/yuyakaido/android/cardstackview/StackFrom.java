// Stand-in for the card stack view's StackFrom: the side the cards under the top one peek out from.
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    None, Top, Bottom, Left, Right
}
