package com.galroto.ctf.field.service;

/**
 * Remote business interface of the FieldServiceImpl session bean; it offers the same methods as the
 * local view {@link FieldService}.
 */
public interface FieldServiceRemote extends FieldService {
}
