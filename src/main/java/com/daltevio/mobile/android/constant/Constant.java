package com.daltevio.mobile.android.constant;

import java.util.UUID;

/**
 * 常數介面
 */
public interface Constant {
	/**
	 * 訊息摘要演算法字串
	 */
	public static final String MESSAGE_DIGEST_ALGORITHM_STRING = "MD5";
	/**
	 * json字串
	 */
	public static final String JSON_STRING = "jsonStr";

	/**
	 * 序列埠服務 UUID
	 */
	public static final UUID SERIAL_PORT_SERVICE_UUID = UUID
			.fromString("8e1f0cf7-508f-4875-b62c-fbb67fd34812");

	/**
	 * 成功碼 contant
	 */
	public static final String ACCESS_SUCCESS = "success";
	/**
	 * 錯誤訊息 contant
	 */
	public static final String ACCESS_ERRMSG = "errmsg";
}
