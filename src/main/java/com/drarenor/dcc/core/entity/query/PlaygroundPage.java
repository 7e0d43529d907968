/*
 * Paging settings for a query, enabled by default with page 1 and ten rows per page.
 */
package com.drarenor.dcc.core.entity.query;

import lombok.Data;

@Data
public class PlaygroundPage {
    //是否开启分页功能
    boolean enable = true;
    //分页大小
    int pageSize = 10;
    //页号
    int pageNo = 1;
    //分页类型
    Integer pageType;
}
