/*
 * Builds a two-table model in memory, with orders linked to customer by orders.customer_id =
 * customer.id. It then builds a query that groups by customer name, sums order amount, keeps rows
 * whose status is "paid" and sorts by amount descending. Query fields name a column as the table
 * path, two underscores, then the field code, and the table helper sets each path to the table
 * code so that "orders__amount" resolves. The model and query travel in an SQLTranslateVo to
 * GenerateSqlExecute, and both returned SQL strings are printed.
 */
import com.drarenor.dcc.core.GenerateSqlExecute;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelField;
import com.drarenor.dcc.core.entity.model.ModelLink;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.Aggregator;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.PlaygroundSortField;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;

import java.util.List;
import java.util.Map;

/**
 * Translates a grouped query on a two-table model (orders linked to customer) into MySQL SQL.
 */
public class Example {

    public static void main(String[] args) {
        DataModel model = new DataModel();
        model.setId(1L);
        model.setDsType("mysql");
        model.setMultiTenant(0);
        // Each field call passes code, dataType and primaryKey, and only the two id columns get
        // primaryKey 1.
        model.setTables(List.of(
                table("orders", 1, field("id", 2, 1), field("customer_id", 2, 0), field("amount", 3, 0), field("status", 0, 0)),
                table("customer", 2, field("id", 2, 1), field("name", 0, 0))));
        // Link sides name a table code and a field code separately, not the table__field form the
        // query uses.
        ModelLink link = new ModelLink();
        link.setSourceTable("orders");
        link.setSourceField("customer_id");
        link.setTargetTable("customer");
        link.setTargetField("id");
        model.setLinks(List.of(link));

        PlaygroundQuery query = new PlaygroundQuery();
        PlaygroundDimensionField name = new PlaygroundDimensionField();
        name.setField("customer__name");
        query.getDimensions().add(name);
        PlaygroundMeasureField amount = new PlaygroundMeasureField();
        amount.setField("orders__amount");
        Aggregator sum = new Aggregator();
        sum.setFunction("sum");
        amount.setAggregator(sum);
        query.getMeasures().add(amount);
        // The keys repeat the dimension and measure keys exactly, customer__name and
        // orders__amount.
        query.setShowFieldsMapping(Map.of("customer__name", "customer_name", "orders__amount", "total_amount"));
        PlaygroundFilter paid = new PlaygroundFilter();
        paid.setLeftValue("orders__status");
        paid.setOperator("eq");
        paid.setRightType("const");
        paid.setRightValue("paid");
        // The paid condition is not set on the query directly: it is the only child of an outer
        // filter, which PlaygroundFilter treats as a group because its children list is not empty.
        PlaygroundFilter filter = new PlaygroundFilter();
        filter.getChildren().add(paid);
        query.setFilter(filter);
        PlaygroundSortField sort = new PlaygroundSortField();
        sort.setField("orders__amount");
        sort.setOrder("desc");
        query.getSortFields().add(sort);

        // getInstance returns one shared executor, and the model's dsType "mysql" is what selects
        // the translator here.
        SQLFragment sql = GenerateSqlExecute.getInstance()
                .generateSql(SQLTranslateVo.builder().dataModel(model).playgroundQuery(query).build());
        System.out.println("selectSql: " + sql.getSelectSql());
        System.out.println("totalSql:  " + sql.getTotalSql());
    }

    private static ModelTable table(String code, int type, ModelField... fields) {
        ModelTable table = new ModelTable();
        table.setCode(code);
        table.setPath(code);
        table.setName(code);
        table.setType(type);
        table.setFields(List.of(fields));
        return table;
    }

    private static ModelField field(String code, int dataType, int primaryKey) {
        ModelField field = new ModelField();
        field.setCode(code);
        field.setName(code);
        field.setDataType(dataType);
        field.setPrimaryKey(primaryKey);
        return field;
    }
}
