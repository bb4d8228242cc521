/*
 * Generic JAXB-bound page of results: the items of one page plus paging metadata (page number,
 * page size, total count, total pages, first and last flags). No setters exist, so every value
 * comes from unmarshalling; on a bare instance content is null and the numbers and flags are zero
 * or false.
 */
package solridor.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PageResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class PageResponse<T> {

    private List<T> content;
    private int number;
    private int size;
    private long totalElements;
    private int totalPages;
    private boolean first;
    private boolean last;

    public PageResponse() {
    }

    public List<T> getContent() {
        return content;
    }

    public int getNumber() {
        return number;
    }

    public int getSize() {
        return size;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public boolean isFirst() {
        return first;
    }

    public boolean isLast() {
        return last;
    }
}
