/*
 * Flattens a Model, whose tables and links arrive as JSON objects, into a ModelProfile holding
 * three row lists: model-table relations, links, and link-field relations. transferModelProfile
 * first checks the model id, then builds the relations and the links. The link-field rows are
 * built last because they are derived from the links just created, including their assigned ids,
 * together with the tables. Each link is delegated to ModelLinkUtil to produce those rows. A
 * separate helper classifies a data type as measure or dimension, and main runs the whole
 * conversion on a sample model.
 */
package com.drarenor.dcc;

import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.model.dto.Model;
import com.drarenor.dcc.model.dto.ModelLink;
import com.drarenor.dcc.model.dto.ModelLinkEditDTO;
import com.drarenor.dcc.model.dto.ModelLinkField;
import com.drarenor.dcc.model.dto.ModelProfile;
import com.drarenor.dcc.model.dto.ModelTable;
import com.drarenor.dcc.model.dto.RelationModelTable;
import com.drarenor.dcc.model.vo.ModelLinkEditVO;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * DTO与参数转换工具类
 */
public class ModelUtil {

    public static ModelProfile transferModelProfile(Model model) {
        // A null model, or a model without an id, stops here with IllegalArgumentException before
        // any row is built, since every row carries the model id.
        Optional.ofNullable(model).map(Model::getId)
                .orElseThrow(() -> new IllegalArgumentException("model id is null"));

        ModelProfile modelProfile = new ModelProfile();

        // 提取model_table表数据
        List<RelationModelTable> relationModelTables = extractRelationModelTables(model);
        modelProfile.setRelationModelTables(relationModelTables);

        // 提取link表数据
        List<ModelLink> links = extractLinks(model);
        modelProfile.setLinks(links);

        // 提取link_field表数据
        List<ModelTable> tables = JSONObject.parseArray(JSONObject.toJSONString(model.getTables()), ModelTable.class);
        List<ModelLinkField> relationLinkFields = extractRelationLinkFields(links, tables);
        modelProfile.setRelationLinkFields(relationLinkFields);

        return modelProfile;
    }

    private static List<RelationModelTable> extractRelationModelTables(Model model) {
        List<RelationModelTable> relationModelTables = new LinkedList<>();
        // Builds one relation row per table, in the order the tables appear, copying the model's
        // id and type onto each.
        for (JSONObject table : model.getTables()) {
            RelationModelTable relationModelTable = new RelationModelTable();
            relationModelTable.setModelId(model.getId());
            relationModelTable.setTableId(table.getLong("id"));
            relationModelTable.setModelType(model.getModelType());
            relationModelTables.add(relationModelTable);
        }
        return relationModelTables;
    }

    private static List<ModelLink> extractLinks(Model model) {
        List<ModelLink> modelLinks = new LinkedList<>();
        // Link ids are positional: the first link gets 0, the second 1, and so on, and any id
        // copied from the JSON is overwritten. These same ids become the modelLinkId of the
        // link-field rows.
        long id = 0;
        for (JSONObject link : model.getLinks()) {
            ModelLink modelLink = new ModelLink();
            // The filter property is excluded from the bean copy because the target holds it as a
            // JSON string; it is set separately below.
            BeanUtil.copyProperties(link, modelLink, "filter");
            modelLink.setId(id++);
            modelLink.setModelId(model.getId());
            // WriteMapNullValue keeps keys with null values in the stored filter string. A missing
            // or null filter stays null, which ModelLinkUtil treats as producing no filter rows.
            modelLink.setFilter(link.getJSONObject("filter") == null  ? null : JSONObject.toJSONString(link.getJSONObject("filter"),
                SerializerFeature.WriteMapNullValue));
            modelLinks.add(modelLink);
        }
        return modelLinks;
    }

    private static List<ModelLinkField> extractRelationLinkFields(List<ModelLink> links, List<ModelTable> tables) {
        List<ModelLinkField> relationLinkFields = new LinkedList<>();
        for (ModelLink link : links) {
            // Each link is paired with the full table list so its filter operands can resolve to
            // any table. Rows from all links are concatenated in link order.
            ModelLinkEditDTO dto = new ModelLinkEditDTO(tables, link);
            ModelLinkEditVO vo = ModelLinkUtil.transferModelLinkAndField(dto);
            relationLinkFields.addAll(vo.getRelationLinkFields());
        }
        return relationLinkFields;
    }

    /**
     * 获取字段所对应的grouptype
     * <p>
     * m -- 度量
     * d -- 维度
     *
     * @param dataType 字段数据类型
     * @return 属于度量类型时返回m，否则返回d
     */
    public static String getFieldGroupType(Integer dataType) {
        return SQLConstants.QUOTA_TYPE.contains(dataType) ? "m" : "d";
    }

    public static void main(String[] args) {
        // Parses a fixed sample model with two tables and a single left join whose filter is null.
        // The profile therefore holds two table relations, one link with id 0, and two link-field
        // rows: source field 387 on table 100 and target field 438 on table 107.
        Model model = JSONObject.parseObject("{\"code\":\"qqqq\",\"dataSourceType\":null,\"dsType\":null,\"graph\":\"{\\\"zoom\\\":100,\\\"position\\\":[{\\\"tableId\\\":100,\\\"position\\\":{\\\"x\\\":-692,\\\"y\\\":-89.5}},{\\\"tableId\\\":107,\\\"position\\\":{\\\"x\\\":-350,\\\"y\\\":-150}}]}\",\"id\":95,\"links\":[{\"filter\":null,\"sourceField\":\"387\",\"targetTable\":107,\"sourceTable\":100,\"targetField\":\"438\",\"logical\":\"and\",\"unionType\":\"left\"}],\"modelType\":0,\"name\":\"qqq\",\"tables\":[{\"code\":\"yyyyy\",\"domainId\":0,\"modifyUser\":562165031600704,\"odsId\":30132,\"layerId\":0,\"modifyTime\":1730198257000,\"modifyName\":\"示例用户\",\"createTime\":1730198257000,\"name\":\"yyyyy\",\"tenantId\":649294760776256,\"createUser\":562165031600704,\"id\":100,\"fields\":[{\"dataType\":\"1\",\"description\":\"yyyyy\",\"sort\":0,\"latitudeMeasurement\":\"LATITUDE\",\"modifyUser\":562165031600704,\"modifyTime\":1730198257000,\"syncCarryOut\":1,\"isPk\":0,\"createTime\":1730198257000,\"name\":\"yyyyy\",\"createUser\":562165031600704,\"id\":387,\"fieldType\":2,\"fieldLength\":\"1000\"},{\"dataType\":\"1\",\"description\":\"tttt\",\"sort\":1,\"latitudeMeasurement\":\"LATITUDE\",\"modifyUser\":562165031600704,\"modifyTime\":1730198361000,\"syncCarryOut\":1,\"isPk\":0,\"createTime\":1730198361000,\"name\":\"tttt\",\"createUser\":562165031600704,\"id\":388,\"fieldType\":1,\"fieldLength\":\"1000\"},{\"dataType\":\"1\",\"description\":\"dgdf\",\"sort\":2,\"latitudeMeasurement\":\"LATITUDE\",\"modifyUser\":562165031600704,\"modifyTime\":1730198463000,\"syncCarryOut\":1,\"isPk\":0,\"createTime\":1730198463000,\"name\":\"gfdhfd\",\"createUser\":562165031600704,\"id\":389,\"fieldType\":3,\"fieldLength\":\"1000\"}],\"createName\":\"示例用户\"},{\"code\":\"ddd3\",\"domainId\":0,\"modifyUser\":562165031600704,\"odsId\":30132,\"layerId\":30012,\"modifyTime\":1730253190000,\"modifyName\":\"示例用户\",\"createTime\":1730253190000,\"name\":\"ddd3\",\"tenantId\":649294760776256,\"createUser\":562165031600704,\"id\":107,\"fields\":[{\"dataType\":\"1\",\"description\":\"ddd3\",\"sort\":0,\"latitudeMeasurement\":\"MEASUREMENT\",\"modifyUser\":562165031600704,\"modifyTime\":1730253190000,\"syncCarryOut\":1,\"isPk\":0,\"createTime\":1730253190000,\"name\":\"ddd3\",\"createUser\":562165031600704,\"id\":437,\"fieldType\":1,\"fieldLength\":\"1000\"},{\"dataType\":\"1\",\"description\":\"ddd4\",\"sort\":1,\"latitudeMeasurement\":\"LATITUDE\",\"modifyUser\":562165031600704,\"modifyTime\":1730253315000,\"syncCarryOut\":1,\"isPk\":0,\"createTime\":1730253315000,\"name\":\"ddd4\",\"createUser\":562165031600704,\"id\":438,\"fieldType\":2,\"fieldLength\":\"1000\"},{\"dataType\":\"1\",\"description\":\"ddd4\",\"sort\":2,\"latitudeMeasurement\":\"LATITUDE\",\"modifyUser\":562165031600704,\"modifyTime\":1730253317000,\"syncCarryOut\":1,\"isPk\":0,\"createTime\":1730253317000,\"name\":\"ddd5\",\"createUser\":562165031600704,\"id\":439,\"fieldType\":2,\"fieldLength\":\"1000\"},{\"dataType\":\"1\",\"description\":\"aaa\",\"sort\":3,\"latitudeMeasurement\":\"LATITUDE\",\"modifyUser\":562165031600704,\"modifyTime\":1730254819000,\"syncCarryOut\":1,\"isPk\":0,\"createTime\":1730254819000,\"name\":\"a\",\"createUser\":592594474062400,\"id\":440,\"fieldType\":3,\"fieldLength\":\"1000\"},{\"dataType\":\"1\",\"description\":\"bbb\",\"sort\":4,\"latitudeMeasurement\":\"LATITUDE\",\"modifyUser\":562165031600704,\"modifyTime\":1730254864000,\"syncCarryOut\":1,\"isPk\":0,\"createTime\":1730254864000,\"name\":\"b\",\"createUser\":592594474062400,\"id\":441,\"fieldType\":6,\"fieldLength\":\"1000\"},{\"dataType\":\"1\",\"description\":\"ccc\",\"sort\":5,\"latitudeMeasurement\":\"LATITUDE\",\"modifyUser\":562165031600704,\"modifyTime\":1730255231000,\"syncCarryOut\":1,\"isPk\":0,\"createTime\":1730255231000,\"name\":\"c\",\"createUser\":592594474062400,\"id\":442,\"fieldType\":4,\"fieldLength\":\"1000\"}],\"createName\":\"示例用户\"}]}", Model.class);
        System.out.println(model);
        // The parsed id is replaced before conversion, so every produced row carries model id
        // 1111.
        model.setId(1111L);
        ModelProfile profile = transferModelProfile(model);
        System.out.println(profile);
    }

}
