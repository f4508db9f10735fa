/*
 * Holds one run's outcome as a mutable record. SpeedtestManager fills it field by field from
 * Speedtest callbacks and passes the whole object to its listener after each update, so fields a
 * run has not reached yet are still null or 0. Speeds are stored as formatted strings, while ping,
 * jitter and progress stay numeric.
 */
package com.dorvobex.crane.speedtest.core;

import com.dorvobex.crane.speedtest.core.getIP.Server;

public class TestResult {
	
	private String clientIp;

	private double ping;

	private double jitter;
	
	/**
	 * Holds text from SpeedtestManager.format, such as "3.14" or "124", not a parsed number.
	 */
	private String dlSpeed;
	
	private String dlAverageSpeed;

	private String ulSpeed;
	
	private String ulAverageSpeed;
	
	/**
	 * Set together with errorCode only on a critical failure, so it stays null after a normal run.
	 */
	private String error;

	/**
	 * The benchmark server that arrives with the ping and jitter update.
	 */
	private Server server;
	
	private int errorCode;

	//下载进度
	private double dlProgress;
	
	/**
	 * The raw upload progress value from the handler, stored without formatting.
	 */
	private double ulProgress;

	/**
	 * 获取ping值
	 * 
	 * @return ping值
	 */
	public double getPing() {
		return ping;
	}

	public void setPing(double ping) {
		this.ping = ping;
	}

	/**
	 * 获取jitter值
	 * 
	 * @return jitter值
	 */
	public double getJitter() {
		return jitter;
	}

	public void setJitter(double jitter) {
		this.jitter = jitter;
	}

	/**
	 * 获取实时下载速度
	 * 
	 * @return str  下载速度
	 */
	public String getDlSpeed() {
		return dlSpeed;
	}

	public void setDlSpeed(String dlSpeed) {
		this.dlSpeed = dlSpeed;
	}
	
	/**
	 * 获取平均下载速度
	 * 
	 * @return str 下载速度
	 */
	public String getDlAverageSpeed() {
		return dlAverageSpeed;
	}

	public void setDlAverageSpeed(String dlAverageSpeed) {
		this.dlAverageSpeed = dlAverageSpeed;
	}
	
	/**
	 * 获取实时上传速度
	 * 
	 * @return str 上传速度
	 */
	public String getUlSpeed() {
		return ulSpeed;
	}

	public void setUlSpeed(String ulSpeed) {
		this.ulSpeed = ulSpeed;
	}
	
	/**
	 * 获取平均上传速度
	 * @return str 上传速度
	 */
	public String getUlAverageSpeed() {
		return ulAverageSpeed;
	}

	public void setUlAverageSpeed(String ulAverageSpeed) {
		this.ulAverageSpeed = ulAverageSpeed;
	}
	
	/**
	 * 获取外网ip
	 * 
	 * @return ip  外网ip
	 */
	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	/**
	 * 错误信息
	 */
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * 错误码
	 */
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * 获取服务器属性信息
	 */
	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}
	
	public double getDlProgress() {
		return dlProgress;
	}

	public void setDlProgress(double dlProgress) {
		this.dlProgress = dlProgress;
	}

	public double getUlProgress() {
		return ulProgress;
	}

	public void setUlProgress(double ulProgress) {
		this.ulProgress = ulProgress;
	}

}
