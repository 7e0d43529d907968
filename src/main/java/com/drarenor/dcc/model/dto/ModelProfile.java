/*
 * Groups a model's tables, the links that join them, and the link fields into one object.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

import java.util.List;

@Data
public class ModelProfile {

    private List<RelationModelTable> relationModelTables;

    private List<ModelLink> links;

    private List<ModelLinkField> relationLinkFields;

}
