/*
 * Plain holder for one host entry: an int index plus name, id, IP address and port, all four kept
 * as Strings. It has no logic; the no-argument constructor leaves the strings null and the index
 * 0, while the five-argument one fills every field in the order given.
 */
package cn.elvivik.smart.hosts;

public class HostInfo {
	private int host_index;

	public int getHost_index() {
		return host_index;
	}

	public void setHost_index(int host_index) {
		this.host_index = host_index;
	}

	private String host_name;

	public String getHost_name() {
		return host_name;
	}

	public void setHost_name(String host_name) {
		this.host_name = host_name;
	}

	private String host_id;

	public String getHost_id() {
		return host_id;
	}

	public void setHost_id(String host_id) {
		this.host_id = host_id;
	}

	private String host_ip;

	public String getHost_ip() {
		return host_ip;
	}

	public void setHost_ip(String host_ip) {
		this.host_ip = host_ip;
	}

	private String host_port;

	public String getHost_port() {
		return host_port;
	}

	public void setHost_port(String host_port) {
		this.host_port = host_port;
	}

	public HostInfo() {
		super();
	}

	public HostInfo(int host_index, String host_name, String host_id,
			String host_ip, String host_port) {
		super();
		this.host_index = host_index;
		this.host_name = host_name;
		this.host_id = host_id;
		this.host_ip = host_ip;
		this.host_port = host_port;

	}

}
