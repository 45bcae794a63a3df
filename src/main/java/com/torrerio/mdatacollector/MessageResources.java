/*
 * Builds an error message for a place: the text for key in the named bundle of this package, after
 * where and a colon.
 */
package com.torrerio.mdatacollector;

import java.util.ResourceBundle;

/**
 * 读取数据采集器的提示信息
 */
class MessageResources {
	/**
	 * 返回资源包 bundleName 中 key 对应的文本，前面加上出错的位置 where
	 */
	static String getMessage(String where, String key, String bundleName) {
		ResourceBundle bundle = ResourceBundle.getBundle(MessageResources.class.getPackage().getName() + "." + bundleName);
		return where + ": " + bundle.getString(key);
	}
}
