package com.galroto.ctf.ejb.common.domain;

/**
 * Marks the repository interfaces of the service beans; their implementations extend
 * {@link JPARepository}.
 */
public interface Repository {
}
