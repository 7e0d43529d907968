/*
 * Holds static back-end helpers that do two separate jobs. One sends a fastboot request to a
 * shared converter according to its function code. The other turns a flat list of datasource
 * functions into a tree, with siblings sorted by seq. The two paths share no state except the
 * single converter instance.
 */
package com.drarenor.dcc;

import cn.hutool.core.bean.BeanUtil;

import com.drarenor.dcc.fastboot.FastbootConverter;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.model.dto.DatasourceFunction;
import com.drarenor.dcc.model.dto.FastbootDTO;
import com.drarenor.dcc.model.vo.DatasourceFunctionVO;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 聚合后台中广泛被使用到的函数转换
 *
 */
public class FunctionUtil {

    private static final FastbootConverter fastbootConverter = new FastbootConverter();

    /**
     * A null DTO, or a function code the switch does not match, returns the empty string set at
     * the start.
     */
    public static String functionFastboot(FastbootDTO fastbootDTO){
        String result = "";
        if(null != fastbootDTO){
            // The converter reads the database type, so it is filled from DB_MAP, keyed by the
            // string form of dbType, before dispatching.
            fastbootDTO.setDatabaseType(SQLConstants.DB_MAP.get(fastbootDTO.getDbType().toString()));
            switch (fastbootDTO.getFunc()){
                // Codes 0 and 1 both run the date conversion; 2 runs substring and 3 runs
                // concatenation.
                case 0:
                case 1:
                    result =fastbootConverter.convertDate(fastbootDTO);
                    break;
                case 2:
                    result =fastbootConverter.substr(fastbootDTO);
                    break;
                case 3:
                    result =fastbootConverter.concat(fastbootDTO);
                    break;
                default:
                    break;

            }
        }
        return result;
    }

    /**
     * 以树形结构返回函数
     *
     * @param functions 函数列表
     * @return 函数树形结构列表
     */
    public static List<DatasourceFunctionVO> transformFunction(List<DatasourceFunction> functions) {
        // 获取一级父节点
        return queryFunctionTree(0, functions);
    }

    /**
     * 递归查询子节点（函数转树形结构）
     *
     * @param pId  父节点id
     * @param list 节点集合
     * @return 按seq排序的子节点列表
     */
    private static List<DatasourceFunctionVO> queryFunctionTree(int pId, List<DatasourceFunction> list) {

        // Each call scans the whole list for nodes whose parent id equals pId and copies each one
        // into a VO with its own subtree. It then sorts the siblings by seq, so roots (id 1, seq
        // 2) and (id 2, seq 1) come back as [2, 1]. Parent links must form a tree, because a cycle
        // would recurse without end.
        return list.stream().filter(f -> {
            return f.getPId().equals(pId);
        }).map(v -> {
            DatasourceFunctionVO vo = new DatasourceFunctionVO();
            BeanUtil.copyProperties(v, vo);
            vo.setChildren(queryFunctionTree(v.getId(), list));
            return vo;
        }).sorted(Comparator.comparing(DatasourceFunctionVO::getSeq)).collect(Collectors.toList());
    }
}
