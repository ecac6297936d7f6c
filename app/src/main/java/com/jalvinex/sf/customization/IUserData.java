package com.jalvinex.sf.customization;

/**
 * The data of a user that the pages and their customizations (Velocity templates, through the
 * page information tool) may read. Templates read the properties of the object itself.
 */
public interface IUserData {
}
