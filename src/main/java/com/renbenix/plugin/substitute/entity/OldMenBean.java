/*
 * Write-only query parameters for an elder lookup.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 老人查询参数
 */
public class OldMenBean {
    /**
     * id and order_id are boxed Longs that can stay null, while ppl_type_sub is an int that
     * defaults to 0.
     */
    private Long id;
    private Long order_id;
    private int ppl_type_sub;

    public void setId(Long id) {
        this.id = id;
    }

    public void setOrder_id(Long order_id) {
        this.order_id = order_id;
    }

    public void setPpl_type_sub(int ppl_type_sub) {
        this.ppl_type_sub = ppl_type_sub;
    }
}
