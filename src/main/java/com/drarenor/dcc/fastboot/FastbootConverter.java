/*
 * Dispatches fastboot SQL-expression building to a per-database strategy. The constructor fills a
 * map from each data source type string to its strategy. Each public method then looks up the
 * DTO's database type and delegates to the same-named call. Adding a dialect means implementing
 * the interface and registering it here.
 */
package com.drarenor.dcc.fastboot;

import com.drarenor.dcc.core.enums.DataSourceTypeEnum;
import com.drarenor.dcc.model.dto.FastbootDTO;

import java.util.HashMap;
import java.util.Map;

public class FastbootConverter {

    /**
     * Filled only in the constructor and only read afterwards. Keys must match getDatabaseType()
     * exactly, since HashMap compares strings with equals.
     */
    private final Map<String, FastbootConversionStrategy> strategyMap = new HashMap<>();

    public FastbootConverter() {
        strategyMap.put(DataSourceTypeEnum.mysql.getType(), new MySqlFastbootConversion());
        strategyMap.put(DataSourceTypeEnum.impala.getType(), new ImpalaFastbootConversion());
        strategyMap.put(DataSourceTypeEnum.hive.getType(), new HiveFastbootConversion());
        strategyMap.put(DataSourceTypeEnum.sqlServer.getType(), new SqlServerFastbootConversion());
        strategyMap.put(DataSourceTypeEnum.oracle.getType(), new OracleFastbootConversion());
        strategyMap.put(DataSourceTypeEnum.StarRocks.getType(), new StarRocksFastbootConversion());
    }

    public String convertDate(FastbootDTO fastbootDTO) {
        FastbootConversionStrategy strategy = strategyMap.get(fastbootDTO.getDatabaseType());

        // An unregistered or unmatched type fails here rather than yielding SQL; the same check
        // guards substr and concat.
        if (strategy == null) {
            throw new IllegalStateException("FastbootStrategy not adapt " + fastbootDTO.getDatabaseType());
        }
        return strategy.convertDate(fastbootDTO);
    }

    public String substr(FastbootDTO fastbootDTO) {
        FastbootConversionStrategy strategy = strategyMap.get(fastbootDTO.getDatabaseType());

        if (strategy == null) {
            throw new IllegalStateException("FastbootStrategy not adapt " + fastbootDTO.getDatabaseType());
        }
        return strategy.substr(fastbootDTO);
    }

    public String concat(FastbootDTO fastbootDTO) {
        FastbootConversionStrategy strategy = strategyMap.get(fastbootDTO.getDatabaseType());

        if (strategy == null) {
            throw new IllegalStateException("FastbootStrategy not adapt " + fastbootDTO.getDatabaseType());
        }
        return strategy.concat(fastbootDTO);
    }
}
