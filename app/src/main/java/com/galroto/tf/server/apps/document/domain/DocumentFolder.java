/*
 * Maps a folder row of the DOCUMENT_FOLDER table onto the inherited folder fields, adding only its
 * own generated string id and a fixed prefix. Folder path, name, title and description are kept by
 * the superclass and set here through its setters.
 */
package com.galroto.tf.server.apps.document.domain;

import com.galroto.ctf.domain.FolderBase;
import com.galroto.teamforge.core.annotation.CtfEntityProperty;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Represents a Document Folder
 */
@Entity
@Table(name = "DOCUMENT_FOLDER")
public class DocumentFolder extends FolderBase {
	/**
	 * The id is filled by the DOCUMENT_FOLDER_SEQ generator, configured with the
	 * document_folder_key_seq sequence, when the folder is first persisted; neither constructor
	 * sets it.
	 */
	@GenericGenerator(name = "DOCUMENT_FOLDER_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = {
			@Parameter(name = "sequence", value = "document_folder_key_seq")
			})
	@CtfEntityProperty(type = "DocumentFolderKey")
	@Id
	@GeneratedValue(generator = "DOCUMENT_FOLDER_SEQ")
	private String id;

	public DocumentFolder(){
	}

	public DocumentFolder(String parentFolderPath, String name, String title, String description){
		setFolderPath(parentFolderPath);
		setName(name);
		setTitle(title);
		setDescription(description);
	}

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }
    
	public String getPrefix() {
		return "docf";
	}
}
