// Stand-in for XBanner's Transformer: the page change effects a banner can take (only the plain slide is used).
package com.stx.xhb.androidx.transformers;

public enum Transformer {
    Default
}
