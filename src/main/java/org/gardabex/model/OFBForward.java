package org.gardabex.model;

import java.math.BigDecimal;

import org.compiere.model.MSysConfig;
import org.compiere.util.Env;

/**
 * Settings of the order tracking (AD_SysConfig, shipped in the plug-in's SQL; a client may override
 * them).
 */
public class OFBForward {

	/** Grand total from which an open sales order is tracked */
	public static BigDecimal TgGranTotalOrder() {
		return new BigDecimal(MSysConfig.getValue("OFB_TgGranTotalOrder", "0", Env.getAD_Client_ID(Env.getCtx())));
	}

	/** Orders created after this date (yyyy-MM-dd, as PostgreSQL compares it with Created) are tracked */
	public static String DateCreateOrderTracking() {
		return MSysConfig.getValue("OFB_DateCreateOrderTracking", "1900-01-01", Env.getAD_Client_ID(Env.getCtx()));
	}

	/** Days until a tracking is due */
	public static int TgExpirationDays() {
		return MSysConfig.getIntValue("OFB_TgExpirationDays", 3, Env.getAD_Client_ID(Env.getCtx()));
	}
}
