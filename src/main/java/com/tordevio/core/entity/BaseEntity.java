package com.tordevio.core.entity;

/**
 * Marker for data classes mapped by Gson. It does not extend Serializable.
 */
public interface BaseEntity {
}
