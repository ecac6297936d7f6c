package com.galroto.ctf.artifactsview.service;

/**
 * Remote business interface of the TeamArtifactsViewPreferenceServiceImpl session bean; it offers the same methods as the
 * local view {@link TeamArtifactsViewPreferenceService}.
 */
public interface TeamArtifactsViewPreferenceServiceRemote extends TeamArtifactsViewPreferenceService {
}
