package com.jalvinex.sf.server.common;

/**
 * Marks the handles of the persistent objects of the application (projects, items) that the core
 * service hands out and takes back, e.g. IProject and IItem.
 */
public interface SfHandle {
}
