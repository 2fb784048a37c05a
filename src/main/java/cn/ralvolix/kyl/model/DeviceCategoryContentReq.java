/*
 * Request for one page of content in a named category. Both fields are object types, so an unset
 * page number stays null rather than 0.
 */
package cn.ralvolix.kyl.model;

public class DeviceCategoryContentReq {
    private String categoryName;//是          分类名称
    private Integer pageNumber;//是        当页号 (第一页 pageNumber=0)

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }



}
