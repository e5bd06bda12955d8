/*
 * Holds a PBX site's id, name, own prefix and outbound prefix, with getters, setters and a
 * toString that lists all four.
 */
package com.torbeto.ezuc.bean.web;

/**
 * A PBX site.
 */
public class LiteSite {

	private Long id;
	private String name;
	/**
	 * Both prefixes are plain strings; the detailed outbound rules of a site are modeled by
	 * LiteOutboundPrefix, which points back through its siteId.
	 */
	private String prefix;
	private String outboundPrefix;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getOutboundPrefix() {
		return outboundPrefix;
	}

	public void setOutboundPrefix(String outboundPrefix) {
		this.outboundPrefix = outboundPrefix;
	}

	@Override
	public String toString() {
		return "LiteSite [id=" + id + ", name=" + name + ", prefix=" + prefix + ", outboundPrefix=" + outboundPrefix + "]";
	}
}
