package com.miritec.android.safetymapa.database;

import com.miritec.android.provider.BaseHistoryProvider;

/**
 * It declares no members, so it behaves exactly as BaseHistoryProvider does.
 */
public class HistoryRequestProvider extends BaseHistoryProvider {
	// Actual implementation is in BaseHistoryProvider
}
