package com.gallatix.server.commons.balancer;

import com.gallatix.balancing.nefer.SelectionType;

/**
 * Selection mode to use for load balancing. This mirrors {@link SelectionType} and adds displayable descriptions
 * and the conversion from a type into an enum.
 * 
 */
public enum SelectionMode
{
	/**
	 * Round Robin balancing type
	 */
	roundRobin("Round Robin"),
	/**
	 * Random balancing type
	 */
	random("Random");

	private final String description;

	private SelectionMode(String description) {
		this.description = description;
	}

	/**
	 * Get the mode that matches type
	 */
	public static SelectionMode fromType(SelectionType type) {
		// Any type other than roundRobin, including null, maps to random.
		if (type == SelectionType.roundRobin) {
			return roundRobin;
		} else {
			return random;
		}
	}

	/**
	 * @return the selection type corresponding to this mode
	 */
	public SelectionType getSelectionType() {
		if (this == roundRobin) {
			return SelectionType.roundRobin;
		} else {
			return SelectionType.random;
		}
	}

	/**
	 * @return The displayable description
	 */
	public String getDescription() {
		return this.description;
	}
}
