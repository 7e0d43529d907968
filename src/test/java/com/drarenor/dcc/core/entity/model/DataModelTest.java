/*
 * Checks how DataModel grows table trees from the main entity along the links, and how it rewrites
 * computed-field expressions. The tree helper renders each node's code, then its field keys when
 * it has any, then its children in braces. A whole tree can therefore be compared as one string.
 */
package com.drarenor.dcc.core.entity.model;

import static com.drarenor.dcc.core.TestModels.field;
import static com.drarenor.dcc.core.TestModels.link;
import static com.drarenor.dcc.core.TestModels.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.exception.CustomException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DataModelTest {

    @Test
    void buildsTableTreesFromMainEntity() {
        DataModel model = new DataModel();
        // Only orders has type 1. Product is linked to nothing, and neither tree may contain it.
        model.setTables(new ArrayList<>(List.of(table("orders", 1, field("id", 2, 1), field("customer_id", 2, 0)),
                table("customer", 2, field("id", 2, 1), field("region_id", 2, 0)),
                table("region", 2, field("id", 2, 1)), table("product", 2, field("id", 2, 1)))));
        // The second link names region as its source, yet region ends up under customer. Links are
        // therefore followed from either end, away from the main table.
        model.setLinks(new ArrayList<>(List.of(link("orders", "customer_id", "customer", "id"),
                link("region", "id", "customer", "region_id"))));

        assertEquals("orders[orders__id, orders__customer_id]{customer[customer__id, customer__region_id]{region[region__id]{}}}",
                tree(DataModel.getAllTableTree(model)));
        // getTableTreeMap builds nodes without field lists, which the helper prints with no
        // brackets.
        assertEquals("orders{customer{region{}}}", tree(model.getTableTreeMap(model)));

        // With no table of type 1 left, getAllTableTree returns null, while getTableTreeMap throws
        // a CustomException whose message is checked below.
        model.getTables().get(0).setType(2);
        assertNull(DataModel.getAllTableTree(model));
        CustomException e = assertThrows(CustomException.class, () -> model.getTableTreeMap(model));
        assertEquals("不支持模型中无主实体", e.getMessage());
    }

    @Test
    void computedFieldNamesSubQueryColumnsByAlias() {
        PlaygroundComputedField computed = new PlaygroundComputedField();
        // Each bracketed table__field token is replaced by the quoted alias and by the column
        // found under that alias in the map. paid__amount gives `paid`.total, and paid__amount_tax
        // gives `paid`.tax.
        computed.setExpression("[paid__amount]+[paid__amount_tax]");
        assertEquals("`paid`.total+`paid`.tax", DataModel.analysisComputedField(computed, "`",
                Map.of("paid", Map.of("amount", "total", "amount_tax", "tax"))).getExpression());
    }

    private static String tree(ModelTableTree node) {
        return node.getCode() + (node.getTableFields() == null ? ""
                : node.getTableFields().stream().map(ModelTableTreeField::getField).collect(Collectors.toList()).toString())
                + node.getChildren().stream().map(DataModelTest::tree).collect(Collectors.joining(",", "{", "}"));
    }
}
