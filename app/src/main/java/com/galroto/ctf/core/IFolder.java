package com.galroto.ctf.core;

/**
 * Interface implemented by all objects that are a unique container inside a project.
 */
public interface IFolder
{

}
