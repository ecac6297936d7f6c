package com.galroto.ctf.change.service;

/**
 * Remote business interface of the ChangeApprovalServiceImpl session bean; it offers the same methods as the
 * local view {@link ChangeApprovalService}.
 */
public interface ChangeApprovalServiceRemote extends ChangeApprovalService {
}
