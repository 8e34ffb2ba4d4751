package com.ralderen.app;

import cn.jpush.android.service.JCommonService;

// JPush 核心服务的空子类。
public class PushCoreService extends JCommonService {
}
