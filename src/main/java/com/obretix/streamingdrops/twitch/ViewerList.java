/*
 * Viewer names credited to one broadcaster; the constructor from @Data takes only the final
 * broadcaster field.
 */
package com.obretix.streamingdrops.twitch;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ViewerList {
	private final String broadcaster;
	private List<String> viewer = new ArrayList<>();

	public void addViewer(String name) {
		viewer.add(name);
	}
}
