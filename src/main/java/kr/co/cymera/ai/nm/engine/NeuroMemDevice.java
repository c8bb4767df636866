package kr.co.cymera.ai.nm.engine;

/**
 *   @description : 감지된 NeuroMem 디바이스 정보
 */

public class NeuroMemDevice {

	/**
	 * How the device is attached; NeuroMemServiceFactory picks the service by it.
	 */
	public enum Type {
		OTG
	}

	private String name;
	private Type type;
	private int vendorId;
	private int productId;

	public NeuroMemDevice(String name, Type type, int vendorId, int productId) {
		this.name = name;
		this.type = type;
		this.vendorId = vendorId;
		this.productId = productId;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Equal on all four values, so a device listed again later finds the same map entry.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof NeuroMemDevice)) return false;
		NeuroMemDevice other = (NeuroMemDevice) o;
		return vendorId == other.vendorId && productId == other.productId
				&& type == other.type && (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public int hashCode() {
		int result = name == null ? 0 : name.hashCode();
		result = 31 * result + (type == null ? 0 : type.hashCode());
		result = 31 * result + vendorId;
		return 31 * result + productId;
	}

	@Override
	public String toString() {
		return "NeuroMemDevice{name=" + name + ", type=" + type + ", vendorId=" + vendorId + ", productId=" + productId + "}";
	}
}
