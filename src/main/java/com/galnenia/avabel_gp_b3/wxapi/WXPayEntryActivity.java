package com.galnenia.avabel_gp_b3.wxapi;

import com.ixvatra.xypay.WXBasePayEntryActivity;

// xiaoyousdk
// WXPayEntryActivity inherits WXBasePayEntryActivity under package com.ixvatra.xypay

public class WXPayEntryActivity extends WXBasePayEntryActivity
{
}
