/*
 * Checks two FunctionUtil services. functionFastboot turns a FastbootDTO, holding a database type
 * code, a function code, a source format and parameters, into a dialect-specific SQL snippet.
 * transformFunction nests flat DatasourceFunction rows into a tree of value objects. The snippet
 * test runs every function code through the fastboot helper for each listed type code, then checks
 * a month-first format and one rejected combination. The tree test feeds rows out of order and
 * renders the result as one string.
 */
package com.drarenor.dcc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.dcc.model.dto.DatasourceFunction;
import com.drarenor.dcc.model.dto.FastbootDTO;
import com.drarenor.dcc.model.vo.DatasourceFunctionVO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FunctionUtilTest {

    /**
     * Fixes the source format to day-first with slashes, so each expected row shows how one
     * pattern is rewritten in that dialect's own notation.
     */
    private static String fastboot(int dbType, int func, String... params) {
        FastbootDTO dto = new FastbootDTO();
        dto.setDbType(dbType);
        dto.setFunc(func);
        dto.setFormat("dd/mm/yyyy");
        dto.setParams(List.of(params));
        return FunctionUtil.functionFastboot(dto);
    }

    @Test
    void writesDialectSnippets() {
        String[][] expected = {
                {"0", "STR_TO_DATE(c, '%d/%m/%Y')", "STR_TO_DATE(c, '%d/%m/%Y %H%i%s')", "SUBSTRING(c,1,3)", "CONCAT(c,d)"},
                {"8", "TO_TIMESTAMP(c, 'dd/MM/yyyy')", "TO_TIMESTAMP(c, 'dd/MM/yyyy HH:mm:ss')", "SUBSTRING(c,1,3)", "CONCAT(c,d)"},
                {"2", "CAST(from_unixtime(unix_timestamp(c, 'dd/MM/yyyy'), 'yyyy-MM-dd HH:mm:ss') AS date)",
                        "CAST(from_unixtime(unix_timestamp(c, 'dd/MM/yyyy HH:mm:ss'), 'yyyy-MM-dd HH:mm:ss') AS timestamp)",
                        "SUBSTR(c,1,3)", "CONCAT(c,d)"},
                {"6", "CONVERT(DATE,c, 103)", "CONVERT(DATETIME,c, 103)", "SUBSTRING(c,1,3)", "CONCAT(c,d)"},
                {"5", "TO_DATE(c, 'DD/MM/YYYY')", "TO_DATE(c, 'DD/MM/YYYY HH24:MI:SS')", "SUBSTR(c,1,3)", "c||d"},
                {"10", "STR_TO_DATE(c, '%d/%m/%Y')", "STR_TO_DATE(c, '%d/%m/%Y %H%i%s')", "SUBSTRING(c,1,3)", "CONCAT(c,d)"}};
        for (String[] row : expected) {
            int dbType = Integer.parseInt(row[0]);
            // Putting row[0] at the head of the actual list makes a failing assertion print the
            // type code along with the wrong row. In the expected rows, function 0 gives a date
            // parse, 1 a date-time parse, 2 a substring from the two position parameters and 3 a
            // concatenation of two parameters.
            List<String> actual = List.of(row[0], fastboot(dbType, 0, "c"), fastboot(dbType, 1, "c"),
                    fastboot(dbType, 2, "c", "1", "3"), fastboot(dbType, 3, "c", "d"));
            assertEquals(List.of(row), actual);
        }
        FastbootDTO monthFirst = new FastbootDTO();
        monthFirst.setDbType(6);
        monthFirst.setFunc(0);
        monthFirst.setFormat("mmddyyyy");
        monthFirst.setParams(List.of("c"));
        // A format without separators is cut into its parts by substrings and rejoined with
        // slashes before the conversion, under a different style code than the day-first row uses.
        assertEquals("CONVERT(DATE,CONCAT(SUBSTRING(c,0,3),'/',SUBSTRING(c,3,2),'/',SUBSTRING(c,5,4)), 101)",
                FunctionUtil.functionFastboot(monthFirst));
        // Type 1 with function 2 has no snippet, so the call throws IllegalStateException and its
        // message is asserted.
        assertEquals("FastbootStrategy not adapt PostgreSQL",
                assertThrows(IllegalStateException.class, () -> fastboot(1, 2, "c")).getMessage());
    }

    private static DatasourceFunction function(int id, int pId, int seq) {
        DatasourceFunction function = new DatasourceFunction();
        function.setId(id);
        function.setPId(pId);
        function.setSeq(seq);
        return function;
    }

    /**
     * A leaf renders as [], which needs transformFunction to give leaves an empty children list
     * rather than null, or the recursive stream call fails.
     */
    private static String tree(List<DatasourceFunctionVO> nodes) {
        return nodes.stream().map(n -> n.getId() + "/" + n.getPId() + tree(n.getChildren()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @Test
    void buildsFunctionTreeOrderedBySeq() {
        // Roots are the rows with pId 0, and siblings are ordered by seq, not by list position:
        // roots 2 (seq 1) then 1 (seq 2), and under 1 the children 4 (seq 1) then 3 (seq 2).
        List<DatasourceFunction> functions = new ArrayList<>(List.of(function(3, 1, 2), function(1, 0, 2),
                function(4, 1, 1), function(2, 0, 1)));
        assertEquals("[2/0[],1/0[4/1[],3/1[]]]", tree(FunctionUtil.transformFunction(functions)));
    }
}
