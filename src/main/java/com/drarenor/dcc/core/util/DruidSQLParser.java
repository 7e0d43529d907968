/*
 * Turns SQL text into a DataModel of tables, their fields and join links, using Druid's parser.
 * parse first collects columns per table through getSQLTableMap, which uses the schema visitor for
 * SELECT and column definitions for CREATE TABLE. It then walks each SELECT's FROM tree with
 * parseSelect, which flattens every ON condition with getJoinSQLExpr and folds it into one
 * ModelLink through parseRelationship and applyRelationship. Tables carry a path (the alias, or
 * the table name when there is none) and a code (the table name); parse turns each link's paths
 * into codes and attaches fields by code. removeAliasKeyword strips quotes at many steps so names
 * from different sources compare equal.
 */
package com.drarenor.dcc.core.util;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelField;
import com.drarenor.dcc.core.entity.model.ModelLink;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.exception.Asserts;
import com.drarenor.dcc.core.provider.ProviderFactory;
import com.drarenor.dcc.core.provider.QueryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DruidSQLParser {

    private static final Logger log = LoggerFactory.getLogger(DruidSQLParser.class);

    /**
     * Prints each sample beside its stripped form: the three quote styles are removed, while
     * [test], the unquoted text and the unpaired "test come back unchanged.
     */
    public static void main(String[] args) {
        String[] testStrings = {"`test`", "\"test\"", "'test'","[test]", "not quoted", "\"test"};

        for (String s : testStrings) {
            System.out.println(s + ": " + removeAliasKeyword(s));
        }
    }

    /**
     * Case-insensitive search for select anywhere in the text, not only as a keyword, so a name
     * such as selected_at also matches; a null input throws from matcher.
     */
    public static boolean containsSelect(String input) {
        Pattern pattern = Pattern.compile("select", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        return matcher.find();
    }

    /**
     * Strips one enclosing pair of the same quote: single, double or backtick. The backreference
     * \1 makes the closing quote equal the opening one and matches() needs the whole string, so
     * `t` gives t, while 'a", [t] or a lone leading quote stay as they are. Only one layer is
     * removed.
     */
    public static String removeAliasKeyword(String input) {
        Pattern pattern = Pattern.compile("^(['\"`])(.*?)(\\1)$");
        Matcher matcher = pattern.matcher(input);
        if (matcher.matches()) {
            return matcher.group(2);
        } else {
            return input;
        }
    }

    /**
     * statement must be a mutable list with at least one element; slot 0 becomes select when any
     * SELECT is seen and is otherwise left alone. Paths must be unique across all statements,
     * because Collectors.toMap throws IllegalStateException on a repeated key, for example one
     * table joined twice without aliases.
     */
    public static DataModel parse(String sql, String dialect, List<String> statement) {
        DbType dbType = getDbType(dialect);
        SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(dbType);
        List<SQLStatement> stmtList = SQLUtils.parseStatements(sql, dbType);
        // Columns are gathered before the FROM walk, keyed by unquoted table name, and are
        // attached to tables further down by code.
        Map<String, List<ModelField>> sqlTableMap = getSQLTableMap(visitor, stmtList, dialect);
        List<ModelTable> tables = new ArrayList<>();
        List<ModelLink> links = new ArrayList<>();
        for (SQLStatement stmt : stmtList) {
            if (stmt instanceof SQLSelectStatement) {
                SQLSelectStatement selectStmt = (SQLSelectStatement) stmt;
                SQLTableSource from = selectStmt.getSelect().getQueryBlock().getFrom();
                // A fresh alias map per statement, so aliases from one SELECT never resolve joins
                // in another.
                parseSelect(from, tables, links, new HashMap<>());
                statement.set(0, "select");
            } else if (stmt instanceof SQLCreateTableStatement) {
                SQLCreateTableStatement createTable = (SQLCreateTableStatement) stmt;
                // getSimpleName keeps only the last part of a qualified name.
                String tableName = createTable.getName().getSimpleName();
                tableName = removeAliasKeyword(tableName);
                ModelTable modelTableDTO = new ModelTable();
                modelTableDTO.setCode(tableName);
                // A table comment becomes the display name through getSQLExprField, so COMMENT
                // 'orders' gives orders; without one the name repeats the code.
                modelTableDTO.setName(createTable.getComment() == null ? tableName : getSQLExprField(createTable.getComment()));
                // CREATE TABLE has no alias, so path equals code and the path map holds an
                // identity entry for this table.
                modelTableDTO.setPath(tableName);
                tables.add(modelTableDTO);
            }
        }
        Map<String, String> tablePathCodeMap = tables.stream()
                .collect(Collectors.toMap(ModelTable::getPath, ModelTable::getCode));

        // Fields are found by code, the real table name, not by alias; a code missing from the
        // column map leaves the table's fields null.
        tables.forEach(table -> {table.setFields(sqlTableMap.get(table.getCode()));});
        for (ModelLink link : links) {
            // Links hold alias paths set in applyRelationship; this turns each into its table
            // code, so path o from FROM orders o gives orders.
            link.setSourceTable(tablePathCodeMap.get(link.getSourcePath()));
            link.setTargetTable(tablePathCodeMap.get(link.getTargetPath()));
        }
        DataModel dto = new DataModel();
        dto.setTables(tables);
        dto.setLinks(links);
        // Exposed as alias to table code for later lookups.
        dto.setTableAliasMap(tablePathCodeMap);
        return dto;
    }

    /**
     * Builds table name to field list. For SELECT the visitor reports the tables and columns the
     * statement references; their types are unknown and primary key is 0. For CREATE TABLE each
     * column definition gives its type and primary key flag. A null visitor or empty statement
     * list returns an empty map before the provider lookup.
     */
    public static Map<String, List<ModelField>> getSQLTableMap(SchemaStatVisitor visitor, List<SQLStatement> stmtList, String dialect) {
        DbType dbType = getDbType(dialect);
        Map<String, List<ModelField>> tables = new HashMap<>();
        if ((visitor == null || CollectionUtils.isEmpty(stmtList))) {
            return tables;
        }
        QueryProvider qp = ProviderFactory.getQueryProvider(dialect);
        for (SQLStatement statement : stmtList) {
            if (statement instanceof SQLSelectStatement) {
                // The same visitor instance serves every statement, so its table and column sets
                // accumulate across SELECTs.
                statement.accept(visitor);
                for (Map.Entry<TableStat.Name, TableStat> entry : visitor.getTables().entrySet()) {
                    String tableName = entry.getKey().getName();
                    // Every reported table gets a list, even one with no listed columns, so the
                    // add below finds a list for it.
                    tables.putIfAbsent(removeAliasKeyword(tableName), new ArrayList<>());
                }

                for (TableStat.Column column : visitor.getColumns()) {
                    // The visitor reports UNKNOWN when it cannot tie a column to a table; the
                    // names below are cast target types and are skipped, and any other such column
                    // aborts the parse.
                    if ("UNKNOWN".equals(column.getTable())) {
                        // select cast(xxx as datetime)
                        if (column.getName().toLowerCase().equals("datetime")
                                || column.getName().toLowerCase().equals("date")
                                || column.getName().toLowerCase().equals("int")
                                ||  column.getName().toLowerCase().startsWith("varchar")) {
                            // 过滤此类字段
                            continue;
                        }
                        Asserts.fail("sql中的字段不支持无表名或无表别名：" + column.getName());
                    }

                    String columnName = removeAliasKeyword(column.getName());
                    // A * column, from select * or t.*, names no field and adds nothing.
                    if ("*".equals(columnName)) {
                        continue;
                    }
                    ModelField sqlColumn = new ModelField();
                    sqlColumn.setCode(columnName);
                    sqlColumn.setName(columnName);
                    // With no declared type, the provider's mapping for an empty type name is
                    // used.
                    sqlColumn.setDataType(qp.transFieldType(""));
                    sqlColumn.setPrimaryKey(0);
                    // The column's table, unquoted, must match a key put in above.
                    tables.get(removeAliasKeyword(column.getTable())).add(sqlColumn);
                }
            } else if (statement instanceof SQLCreateTableStatement) {
                SQLCreateTableStatement createTable = (SQLCreateTableStatement) statement;
                String tableName = createTable.getName().getSimpleName();
                for (SQLColumnDefinition column : createTable.getColumnDefinitions()) {
                    ModelField sqlColumn = new ModelField();
                    String columnName = column.getNameAsString();
                    // 去掉字段的别名访问符号
                    columnName = removeAliasKeyword(columnName);
                    // The declared type name, such as varchar without its length, is mapped by the
                    // dialect's provider.
                    String columnType = column.getDataType().getName();
                    sqlColumn.setCode(columnName);
                    sqlColumn.setName(column.getComment() == null ? columnName : getSQLExprField(column.getComment()));
                    sqlColumn.setDataType(qp.transFieldType(columnType));
                    sqlColumn.setPrimaryKey(column.isPrimaryKey() ? 1 : 0);
                    // computeIfAbsent lets several CREATE TABLE statements with one name append to
                    // the same list.
                    tables.computeIfAbsent(removeAliasKeyword(tableName), k -> new ArrayList<>()).add(sqlColumn);
                }
            }
        }
        return tables;
    }

    /**
     * Walks the FROM tree depth first. A plain table adds a ModelTable; a join first walks both
     * sides so their aliases are known before its ON condition is read. Other source kinds, such
     * as subqueries, add nothing. A blank alias falls back to the table code.
     */
    private static void parseSelect(SQLTableSource tableSource, List<ModelTable> tables, List<ModelLink> links, Map<String, String> tableAliasMap) {
        if (tableSource instanceof SQLExprTableSource) {
            SQLExprTableSource exprTableSource = (SQLExprTableSource) tableSource;
            SQLExpr tableExpr = exprTableSource.getExpr();
            // A qualified name is unquoted part by part (`db`.`t` gives db.t), as the visitor names it.
            String code = tableExpr instanceof SQLPropertyExpr ? ((SQLPropertyExpr) tableExpr).normalizedName()
                    : removeAliasKeyword(tableExpr.toString());
            String alias = org.apache.commons.lang3.StringUtils.isBlank(exprTableSource.getAlias()) ?
                    code : exprTableSource.getAlias();
            // Quotes are stripped so the path matches column owners, which applyRelationship also
            // unquotes; FROM orders `o` gives path o.
            alias = removeAliasKeyword(alias);
            ModelTable sqlTable = new ModelTable();
            sqlTable.setCode(code);
            sqlTable.setName(alias);
            sqlTable.setPath(alias);
            // Added even when its alias repeats; the path map in parse rejects that later.
            tables.add(sqlTable);
            // 同一别名只保留第一次出现的表
            tableAliasMap.putIfAbsent(alias, code);
        } else if (tableSource instanceof SQLJoinTableSource) {
            SQLJoinTableSource joinTableSource = (SQLJoinTableSource) tableSource;
            // Left before right keeps tables in FROM order, and for a JOIN b ON .. JOIN c ON ..
            // the inner link is added before the outer one.
            parseSelect(joinTableSource.getLeft(), tables, links, tableAliasMap);
            parseSelect(joinTableSource.getRight(), tables, links, tableAliasMap);
            SQLExpr condition = joinTableSource.getCondition();
            // 将on条件后的条件转变为对应的表达式
            LinkedList<Object> joinSQLExprs = new LinkedList<>();
            getJoinSQLExpr(condition, joinSQLExprs);
            // 将on表达式后的条件变为模型对应的sql关联关系
            ModelLink sqlRelationship = parseRelationship(joinSQLExprs, tableAliasMap, joinTableSource.getRight());
            // Plain JOIN counts as inner; other kinds take the first word of Druid's lowercase
            // name, so left join gives left.
            sqlRelationship.setUnionType(Objects.equals(SQLJoinTableSource.JoinType.JOIN, joinTableSource.getJoinType()) ?
                    "inner" : joinTableSource.getJoinType().nameLCase.split("\\s+")[0]);
            links.add(sqlRelationship);
        }
    }

    /**
     * Flattens the ON condition in prefix order: the operator, then the left side, then the right
     * side. "a.id = b.id and a.x = 1" becomes [and, =, a.id, b.id, =, a.x, 1]. For OR only the
     * left branch is kept. Bare columns, function calls, a missing ON (comma or cross join) and
     * other expression kinds abort.
     */
    private static void getJoinSQLExpr(SQLExpr expr, LinkedList<Object> sqlExprs) {
        if (expr instanceof SQLIdentifierExpr) {
            Asserts.fail("sql中join的字段不支持无表名或无表别名");
        } else if (expr instanceof SQLPropertyExpr || expr instanceof SQLNumericLiteralExpr || expr instanceof SQLCharExpr) {
            sqlExprs.add(expr);
        } else if (expr instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr binaryOpExpr = (SQLBinaryOpExpr) expr;
            // 忽略多余的or条件
            if (binaryOpExpr.getOperator() == SQLBinaryOperator.BooleanOr) {
                getJoinSQLExpr(binaryOpExpr.getLeft(), sqlExprs);
            } else {
                // The operator goes first so parseRelationship meets each comparison just before
                // its two operands.
                sqlExprs.add(binaryOpExpr.getOperator());
                getJoinSQLExpr(binaryOpExpr.getLeft(), sqlExprs);
                getJoinSQLExpr(binaryOpExpr.getRight(), sqlExprs);
            }
        } else if (expr instanceof SQLMethodInvokeExpr) {
            Asserts.fail("sql中join的字段不支持使用函数: " + expr);
        } else if (expr == null) {
            Asserts.fail("sql中join不支持无on条件的关联");
        } else {
            Asserts.fail("join中未处理的表达式类型: " + expr.getClass().getSimpleName());
        }
    }

    /**
     * Folds the prefix list back into comparisons. Operands pile up; when an operator arrives and
     * exactly two wait, the operator on top is applied to them. Trace [and, =, a.id, b.id, =, a.x,
     * 1]: and and = are pushed, then both columns; the second = applies the first to a.id, b.id
     * and is pushed; the end applies it to a.x, 1. AND operators stay unapplied; every comparison
     * updates the same ModelLink.
     */
    private static ModelLink parseRelationship(LinkedList<Object> sqlExprs, Map<String, String> tableAliasMap, SQLTableSource joined) {
        Stack<SQLExpr> operandStack = new Stack<>();
        Stack<SQLBinaryOperator> operatorStack = new Stack<>();
        ModelLink relationship = new ModelLink();
        Iterator<Object> iterator = sqlExprs.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (element instanceof SQLExpr) {
                operandStack.push((SQLExpr) element);
            } else {
                while (operandStack.size() == 2 && !operatorStack.isEmpty()) {
                    applyRelationship(operandStack, operatorStack.pop(), relationship, tableAliasMap, joined);
                }
                operatorStack.push((SQLBinaryOperator) element);
            }
        }
        // Leftover operands are the last comparison, and the operator on top is the one that came
        // just before them.
        while (!operandStack.isEmpty()) {
            applyRelationship(operandStack, operatorStack.pop(), relationship, tableAliasMap, joined);
        }

        return relationship;
    }

    /**
     * Handles one comparison, popping the right operand first since it was pushed last. Two
     * columns of different tables set or extend the join keys or become a field filter; a column
     * with a constant becomes a const filter with the column on the left. Two columns of one
     * table, or two constants, add nothing.
     */
    private static void applyRelationship(Stack<SQLExpr> operandStack, SQLBinaryOperator op, ModelLink relationship, Map<String, String> tableAliasMap, SQLTableSource joined) {
        SQLExpr rightExpr = operandStack.pop();
        SQLExpr leftExpr = operandStack.pop();
        boolean rightExprFlag = rightExpr instanceof SQLPropertyExpr;
        boolean leftExprFlag = leftExpr instanceof SQLPropertyExpr;

        // 处理字段+字段 类型，在sql中这部分为join的连接字段
        if (rightExprFlag && leftExprFlag) {
            SQLPropertyExpr rightPropertyExpr = (SQLPropertyExpr) rightExpr;
            SQLPropertyExpr leftPropertyExpr = (SQLPropertyExpr) leftExpr;
            String rightTable = removeAliasKeyword(rightPropertyExpr.getOwner().toString());
            String leftTable = removeAliasKeyword(leftPropertyExpr.getOwner().toString());
            String rightName = removeAliasKeyword(rightPropertyExpr.getName());
            String leftName = removeAliasKeyword(leftPropertyExpr.getName());
            // A comparison such as a.x = a.y stays within one table and is skipped entirely.
            if (!org.apache.commons.lang3.StringUtils.equals(rightTable, leftTable)) {
                // 初始化关联关系的左右表
                if (op == SQLBinaryOperator.Equality && org.apache.commons.lang3.StringUtils.isBlank(relationship.getSourcePath())
                        && org.apache.commons.lang3.StringUtils.isBlank(relationship.getTargetPath())) {
                    // The first cross-table equality fixes source and target: the link runs from
                    // the table already joined to the joined one, whichever side of the ON each
                    // stands. Both owners must be aliases registered by parseSelect, so naming the
                    // table instead of its alias fails.
                    boolean joinedOnLeft = joined.findTableSource(leftTable) != null;
                    // For FROM a JOIN b ON b.aid = a.id, b is the joined side and stands on the
                    // left, so source becomes a and target b.
                    if (tableAliasMap.containsKey(leftTable)) {
                        relationship.setSourcePath(joinedOnLeft ? rightTable : leftTable);
                    } else {
                        Asserts.fail(leftTable + "表已有别名，字段请请用别名");
                    }
                    if (tableAliasMap.containsKey(rightTable)) {
                        relationship.setTargetPath(joinedOnLeft ? leftTable : rightTable);
                    } else {
                        Asserts.fail(rightTable + "表已有别名，字段中请用别名");
                    }
                }
                if (op == SQLBinaryOperator.Equality && org.apache.commons.lang3.StringUtils.equals(leftTable, relationship.getSourcePath())
                        && org.apache.commons.lang3.StringUtils.equals(rightTable, relationship.getTargetPath())) {
                    // Matching orientation appends keys comma separated in pair order: a.id =
                    // b.aid and a.k = b.k gives source id,k and target aid,k.
                    relationship.setSourceField(org.apache.commons.lang3.StringUtils.isBlank(relationship.getSourceField()) ?
                            leftName : relationship.getSourceField() + "," + leftName);
                    relationship.setTargetField(org.apache.commons.lang3.StringUtils.isBlank(relationship.getTargetField()) ?
                            rightName : relationship.getTargetField() + "," + rightName);
                } else if (op == SQLBinaryOperator.Equality && org.apache.commons.lang3.StringUtils.equals(rightTable, relationship.getSourcePath())
                        && org.apache.commons.lang3.StringUtils.equals(leftTable, relationship.getTargetPath())) {
                    // Reversed orientation swaps sides so each key lands on its own table: b.aid =
                    // a.id with source a gives source id and target aid.
                    relationship.setSourceField(org.apache.commons.lang3.StringUtils.isBlank(relationship.getSourceField()) ?
                            rightName : relationship.getSourceField() + "," + rightName);
                    relationship.setTargetField(org.apache.commons.lang3.StringUtils.isBlank(relationship.getTargetField()) ?
                            leftName : relationship.getTargetField() + "," + leftName);
                } else {
                    PlaygroundFilter f = new PlaygroundFilter();
                    f.setLeftValue(getSQLExprField(leftExpr));
                    f.setRightValue(getSQLExprField(rightExpr));
                    f.setOperator(transFilterOperator(op));
                    f.setRightType("field");
                    // 不属于当前关联两表的字段条件, 及两表字段间的非等值比较, 放到filter中
                    relationship.getFilter().getChildren().add(f);
                }
            }
        } else if (leftExprFlag && !rightExprFlag) {
            // 处理字段+常量 类型，在sql中为on的过滤条件
            PlaygroundFilter f = new PlaygroundFilter();
            f.setLeftValue(getSQLExprField(leftExpr));
            f.setRightValue(getSQLExprField(rightExpr));
            f.setOperator(transFilterOperator(op));
            f.setRightType("const");
            relationship.getFilter().getChildren().add(f);

        } else if (rightExprFlag && !leftExprFlag) {
            // 处理常量+字段 类型，在sql中为on的过滤条件; 字段移到左边, 比较符随之反转
            PlaygroundFilter f = new PlaygroundFilter();
            // 1 < a.x becomes a__x gt 1.
            f.setLeftValue(getSQLExprField(rightExpr));
            f.setRightValue(getSQLExprField(leftExpr));
            f.setOperator(reverseFilterOperator(transFilterOperator(op)));
            f.setRightType("const");
            relationship.getFilter().getChildren().add(f);
        }
    }

    /**
     * Renders an operand as text: a column reference as owner__column without quotes (`o`.`id`
     * gives o__id), a number in numeric form, a string literal by its text, a bare identifier by
     * its name. Any other kind leaves the result blank, and a blank result is reported through
     * Asserts.fail with the expression's class name.
     */
    private static String getSQLExprField(SQLExpr expr) {
        String result = "";
        if (expr instanceof SQLIdentifierExpr) {
            SQLIdentifierExpr identifierExpr = (SQLIdentifierExpr) expr;
            result = identifierExpr.getName();
        } else if (expr instanceof SQLPropertyExpr) {
            SQLPropertyExpr propertyExpr = (SQLPropertyExpr) expr;
            result = removeAliasKeyword(propertyExpr.getOwner().toString()) + "__" + removeAliasKeyword(propertyExpr.getName());
        } else if (expr instanceof SQLNumericLiteralExpr) {
            result = ((SQLNumericLiteralExpr) expr).getNumber().toString();
        } else if (expr instanceof SQLCharExpr) {
            result = ((SQLCharExpr) expr).getText();
        }
        Asserts.fail(org.apache.commons.lang3.StringUtils.isBlank(result), "ConditionField未处理的表达式类型: " + expr.getClass().getSimpleName());
        return result;
    }

    /**
     * Maps a comparison to the filter's operator code; <> and != both give not_eq. Any other
     * operator, such as arithmetic, gives an empty string rather than failing.
     */
    private static String transFilterOperator(SQLBinaryOperator operator) {
        switch (operator) {
            case Equality: return "eq";
            case LessThanOrGreater:
            case NotEqual: return "not_eq";
            case LessThan: return "lt";
            case LessThanOrEqual: return "le";
            case GreaterThan: return "gt";
            case GreaterThanOrEqual: return "ge";
            case Like: return "like";
            case NotLike: return "not_like";
            default: return "";
        }
    }

    /**
     * The operator seen from the other side: lt and gt, le and ge swap; the others stay.
     */
    private static String reverseFilterOperator(String operator) {
        switch (operator) {
            case "lt": return "gt";
            case "le": return "ge";
            case "gt": return "lt";
            case "ge": return "le";
            default: return operator;
        }
    }

    /**
     * Translates the dialect names used here, compared case-sensitively, into Druid types: mariadb
     * shares mysql and impala shares hive. Other names go to DbType.of unchanged. A null dialect
     * throws NullPointerException from the string switch.
     */
    public static DbType getDbType(String dialect) {

        switch (dialect) {
            case "mysql":
            case "mariadb":
                return DbType.mysql;
            case "impala":
            case "hive":
                return DbType.hive;
            case "sqlServer":
                return DbType.sqlserver;
            case "oracle":
                return DbType.oracle;
            case "PostgreSQL":
                return DbType.postgresql;
            case "StarRocks":
                return DbType.starrocks;
            default:
                return DbType.of(dialect);
        }
    }


}
