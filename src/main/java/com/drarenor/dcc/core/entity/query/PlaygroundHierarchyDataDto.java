package com.drarenor.dcc.core.entity.query;

import lombok.Data;

/**
 * 层级维度数据
 */
@Data
public class PlaygroundHierarchyDataDto {
}
