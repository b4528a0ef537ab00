/*
 * Holds one device row's data and normalises its phone number when it is built.
 */
package com.selberia.qrv.screens.panic.adapter;

public class DevicesItem {

    public int id;

    public String name;

    public String imei;

    public String telefone;

    public String tipo;

    public String descricao;

    public DevicesItem(int id, String name, String imei, String telefone, String tipo){
        this.id = id;
        this.name = name;
        this.imei = imei;
        this.telefone = telefone;
        this.tipo = tipo;
        // Strips parentheses, spaces and hyphens, then adds the +55 prefix, replacing the raw
        // value stored above. Trace: "(11) 2345-6789" → "1123456789" → "+551123456789". Other
        // characters, such as dots, are kept.
        this.telefone = telefone.replace("(", "");
        this.telefone = this.telefone.replace(")","");
        this.telefone = this.telefone.replace(" ","");
        this.telefone = this.telefone.replace("-","");
        this.telefone = "+55"+this.telefone;
    }

    public int getId() {
        return id;
    }

    public String getImei() {
        return imei;
    }

    public String getTelefone() {
        return telefone;
    }

    public String getName() {
        return name;
    }

    public String getTipo() {
        return tipo;
    }

    /**
     * No constructor sets descricao, so this returns null unless the public field is assigned
     * directly.
     */
    public String getDescricao() {
        return descricao;
    }
}
