package com.galnenia.avabel_gp_b3.wxapi;

import com.ixvatra.xypay.WXBaseEntryActivity;

// xiaoyousdk
// WXEntryActivity inherits WXBaseEntryActivity under package com.ixvatra.xypay

public class WXEntryActivity extends WXBaseEntryActivity
{
}
