/*
 * Mutable holder for one connection row. getConnectionData fills it through the setters, and the
 * filters and status writers read it back through the getters.
 */
package proxy.output;

import java.util.ArrayList;

public class RunningConnection {
	private String id;
	private String uptime;
	private String routeId;
	/**
	 * The time filter reads this value as epoch milliseconds through new Date(long).
	 */
	private long startTime;
	private String clientIp;
	private String serverIp;
	/**
	 * Starts as the DNS part of the server address. For localhost connections it may be replaced
	 * by a mapped server name.
	 */
	private String serverDns;
	private String serverPort;
	private long totalBytesIn;
	private long totalBytesOut;
	private long lastActivity;
	/**
	 * setInfo keeps the given list and getInfo returns that same list, so when GatewayStatus
	 * removes the balance entry through getInfo, the writers later see the change.
	 */
	private ArrayList<String> info;
	
	public void setId( String id ) {
		this.id = id;
	}

	public void setUptime( String uptime ) {
		this.uptime = uptime;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public void setStartTime( long startTime ) {
		this.startTime = startTime;
	}

	public void setClientIp( String clientIp ) {
		this.clientIp = clientIp;
	}

	public void setServerIp( String serverIp ) {
		this.serverIp = serverIp;
	}
	
	public void setServerDns( String serverDns ) {
		this.serverDns = serverDns;
	}

	public void setServerPort( String serverPort ) {
		this.serverPort = serverPort;
	}

	public void setTotalBytesIn(long totalBytesIn) {
		this.totalBytesIn = totalBytesIn;
	}

	public void setTotalBytesOut(long totalBytesOut) {
		this.totalBytesOut = totalBytesOut;
	}

	public void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}
	
	public void setInfo(ArrayList<String> info) {
		this.info = info;
	}

	public String getId() {
		return id;
	}

	public String getUptime() {
		return uptime;
	}

	public String getRouteId() {
		return routeId;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getClientIp() {
		return clientIp;
	}

	public String getServerIp() {
		return serverIp;
	}
	
	public String getServerDns() {
		return serverDns;
	}
	
	public String getServerPort() {
		return serverPort;
	}

	public long getTotalBytesIn() {
		return totalBytesIn;
	}

	public long getTotalBytesOut() {
		return totalBytesOut;
	}

	public long getLastActivity() {
		return lastActivity;
	}
	
	public ArrayList<String> getInfo() {
		return info;
	}
	
}
