/*
 * Returned column that adds a nullable security rule id to BaseField.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

@Data
public class ReturnField extends BaseField {

    private Integer securityRuleId;

}
