package com.renbenix.plugin.substitute.update;

/**
 * 升级流程监听器
 */
public interface UpdateListener {
	/**
	 * 升级流程结束时调用
	 */
	void onFinished();
}
