/*
 * Holds a department's id, name, description, parent link and name and id paths, and getDispName
 * picks the label to show from displayType and the description.
 */
package com.torbeto.ezuc.bean.web;

public class LiteDepartment {
    private Long id;
    private String name;
    /**
     * parent and parentId are set separately, and nothing in this class keeps them in agreement.
     */
    private LiteDepartment parent;
    private Long parentId;
    private String descr;

    private int displayType; //顯示時使用

    /**
     * Both paths are stored as given; this class does not derive them from parent.
     */
    private String departmentNamePath;
    private String departmentIdPath;


    /**
     * Falls back to name whenever descr is null or only whitespace, or displayType is outside 0 to
     * 3. With name "Sales" and descr "East", types 0 to 3 give "Sales", "East", "Sales/East" and
     * "Sales (East)"; descr is used untrimmed.
     */
    public String getDispName(){
        if(displayType == 0){
            return name;
        } else if (displayType == 1) {
            if(descr == null || "".equals(descr.trim()) ){
                return name;
            } else{
                return descr;
            }
        } else if (displayType == 2) {
            if(descr == null || "".equals(descr.trim()) ){
                return name;
            } else{
                return name + "/" + descr;
            }
        } else if (displayType == 3) {
            if(descr == null || "".equals(descr.trim()) ){
                return name;
            } else{
                return  name + " (" + descr + ")";
            }
        }

        return name;
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public LiteDepartment getParent() {
        return parent;
    }
    public void setParent(LiteDepartment parent) {
        this.parent = parent;
    }
    public Long getParentId() {
        return parentId;
    }
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
    public String getDescr() {
        return descr;
    }
    public void setDescr(String descr) {
        this.descr = descr;
    }
    public int getDisplayType() {
        return displayType;
    }
    /**
     * No range check is made; values other than 0 to 3 make getDispName return name.
     */
    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public String getDepartmentNamePath() {
        return departmentNamePath;
    }
    public String getDepartmentIdPath() {
        return departmentIdPath;
    }
    public void setDepartmentNamePath(String departmentNamePath) {
        this.departmentNamePath = departmentNamePath;
    }
    public void setDepartmentIdPath(String departmentIdPath) {
        this.departmentIdPath = departmentIdPath;
    }

    /**
     * Includes parent through its own toString, so the output nests every ancestor up the chain.
     */
    @Override
    public String toString() {
        return "LiteDepartment [id=" + id + ", name=" + name + ", parent=" + parent + ", parentId=" + parentId
                + ", descr=" + descr + ", displayType=" + displayType + ", departmentNamePath=" + departmentNamePath
                + ", departmentIdPath=" + departmentIdPath + "]";
    }


}
