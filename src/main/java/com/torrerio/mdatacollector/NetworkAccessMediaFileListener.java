package com.torrerio.mdatacollector;

/**
 * 多媒体文件上传／下载的网络监听器，由使用数据采集器的应用实现
 */
public interface NetworkAccessMediaFileListener {
	/**
	 * 未登录服务器时，由监听器上传名称为 mediaFileName 的多媒体文件
	 * @return 上传是否成功
	 */
	boolean uploadMediaFile(String mediaFileName);

	/**
	 * 未登录服务器时，由监听器下载名称为 mediaFileName 的多媒体文件
	 * @return 下载是否成功
	 */
	boolean downloadMediaFile(String mediaFileName);

	/**
	 * 上传结束后收到结果信息，如 "Succeed:2, Failed:0, FailedFilesName: "
	 */
	void onUploadMediaFiles(String information);

	/**
	 * 下载结束后收到结果信息
	 */
	void onDownloadMediaFiles(String information);
}
