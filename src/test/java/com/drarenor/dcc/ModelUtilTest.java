/*
 * Checks that ModelUtil.transferModelProfile flattens a parsed model into its table relations, its
 * links and the fields each link touches, including fields named inside a link filter. It also
 * spot-checks getFieldGroupType for two codes.
 */
package com.drarenor.dcc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.dcc.model.dto.Model;
import com.drarenor.dcc.model.dto.ModelLink;
import com.drarenor.dcc.model.dto.ModelProfile;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModelUtilTest {

    @Test
    void profilesTablesLinksAndLinkFields() {
        Model model = JSON.parseObject(QueryUtilTest.MODEL, Model.class);
        model.setModelType(0);
        JSONObject filter = JSON.parseObject("{'logical':'and','children':["
                + "{'leftValue':'14','operator':'eq','rightType':'const','rightValue':'paid'},"
                + "{'leftValue':'13','operator':'between','rightType':'field','rightValue':'11#21'}]}");
        // The filter names fields by id: 14 against a constant, and 13 between fields 11 and 21.
        // Both the left and the right sides of a field comparison therefore feed the link fields.
        model.getLinks().get(0).put("filter", filter);

        ModelProfile profile = ModelUtil.transferModelProfile(model);
        assertEquals("1/1/0,1/2/0", profile.getRelationModelTables().stream()
                .map(t -> t.getModelId() + "/" + t.getTableId() + "/" + t.getModelType()).collect(Collectors.joining(",")));
        ModelLink link = profile.getLinks().get(0);
        // The link in MODEL has no id or join type, so the profile carries id 0 and the join type
        // inner. Source and target fields stay as id strings.
        assertEquals(List.of(1, 0L, 1L, 1L, "12", 2L, "21", "inner"), List.of(profile.getLinks().size(), link.getId(),
                link.getModelId(), link.getSourceTable(), link.getSourceField(), link.getTargetTable(), link.getTargetField(),
                link.getUnionType()));
        assertEquals(filter, JSON.parseObject(link.getFilter()));
        // Each field is tagged with the table that owns it: first the join pair 12 and 21, then
        // 14, 13 and the range fields 11 and 21 from the filter. The duplicate 21 is kept.
        assertEquals("1/0/1/12,1/0/2/21,1/0/1/14,1/0/1/13,1/0/1/11,1/0/2/21", profile.getRelationLinkFields().stream()
                .map(f -> f.getModelId() + "/" + f.getModelLinkId() + "/" + f.getTableId() + "/" + f.getFieldId())
                .collect(Collectors.joining(",")));

        assertEquals("m", ModelUtil.getFieldGroupType(2));
        assertEquals("d", ModelUtil.getFieldGroupType(0));
    }
}
