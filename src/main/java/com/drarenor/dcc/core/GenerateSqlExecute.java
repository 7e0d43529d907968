package com.drarenor.dcc.core;

import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;
import com.drarenor.dcc.core.provider.ProviderFactory;
import com.drarenor.dcc.core.provider.query.SqlTranslatorProvider;

/**
 * Entry of sql translation: picks the translator of the model's data source type and starts the
 * translation steps with a fresh context.
 */
public class GenerateSqlExecute {

    private static final GenerateSqlExecute INSTANCE = new GenerateSqlExecute();

    private GenerateSqlExecute() {
    }

    public static GenerateSqlExecute getInstance() {
        return INSTANCE;
    }

    public SQLFragment generateSql(SQLTranslateVo sqlTranslateVo) {
        String dsType = sqlTranslateVo.getDataModel().getDsType();
        SqlTranslatorProvider provider = ProviderFactory.getQueryProvider(dsType);
        GenerateSqlContext context = new GenerateSqlContext();
        context.setDsType(dsType);
        context.setTranslatorProvider(provider);
        provider.set(context);
        return provider.generate(sqlTranslateVo);
    }
}
