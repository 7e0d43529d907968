/*
 * Carries one model link together with a list of model tables.
 */
package com.drarenor.dcc.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class ModelLinkEditDTO {

    private List<ModelTable> modelTables;

    private ModelLink modelLink;
}
