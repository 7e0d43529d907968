/*
 * Pairs one model link with its relation link fields; Lombok generates accessors and equality.
 */
package com.drarenor.dcc.model.vo;

import com.drarenor.dcc.model.dto.ModelLink;
import com.drarenor.dcc.model.dto.ModelLinkField;
import lombok.Data;

import java.util.List;

@Data
public class ModelLinkEditVO {
    private ModelLink modelLink;
    private List<ModelLinkField> relationLinkFields;
}
