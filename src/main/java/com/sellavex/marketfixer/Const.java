/*
 * Shared constants: the market database file, table and package-column names in two layouts
 * (suffixes 1 and 2), the store page URL prefix, the work file on external storage, and shell
 * command templates.
 */
package com.sellavex.marketfixer;

import android.os.Environment;

public class Const {
	static final String DB_FILE1 = "market_assets.db";
	static final String DB_FILE2 = "library.db";
	
	static final String DB_T_ASSET1 = "assets";
	static final String DB_T_ASSET2 = "ownership";
	
	static final String DB_T_ASSET_C_PACKAGE1 = "PACKAGE";
	static final String DB_T_ASSET_C_PACKAGE2 = "doc_id";
	
	static final String DB_T_ASSET_VERSION1 = "asset_versions";
	
	static final String MARKET_URL = "https://play.google.com/store/apps/details?id=";
	/**
	 * Evaluated once when the class loads, so a later change of external storage location is not
	 * picked up.
	 */
	static final String WORK_FILE_DIR = Environment.getExternalStorageDirectory()+"/sellavex";
	static final String WORK_FILE_PATH = WORK_FILE_DIR + "/work_file.db";
	static final String MARKET_PACKAGE = "com.android.vending";
	static final String DEFAULT_MARKET_DB_PATH2 = String.format("/data/data/%s/databases",Const.MARKET_PACKAGE);
	
	static final String CMD_MOUNT_SYSTEM_RW = "mount -o rw,remount -t yaffs2 /dev/block/mtdblock3 /system";
	/**
	 * Argument 1 is the input file and argument 2 the output; callers quote both paths.
	 */
	static final String CMD_DD = "dd if=%1$s of=%2$s";
	/**
	 * CMD_RM_R is a compile-time constant, so using it here before its declaration still yields
	 * its rm -r template.
	 */
	static final String CMD_RM_MARKET_CACHE = String.format(Const.CMD_RM_R,"/data/data/com.android.vending/cache/*");
	static final String CMD_RM_WORK_FILE = String.format(Const.CMD_RM_R,Const.WORK_FILE_PATH);
	static final String CMD_RM = "rm %s";
	static final String CMD_RM_R = "rm -r %s";
}
