/*
 * Plain data holder for one account record: every field is public and mutable, and the single
 * constructor copies its nineteen arguments into the fields of the same name without any checks,
 * so null strings pass through unchanged.
 */
package com.selberia.qrv;

public class User {

    public int id;
    public String nome;
    public String cpfCnpj;
    public String rgIe;
    public String cep;
    public String telefone;
    public String email;
    public String senha;
    public String endereco;
    public String numero;
    public String complemento;
    public String bairro;
    public String cidade;
    public String estado;
    public String pais;
    public int bloqueado;
    public String tipoPessoa;
    public String login;
    public String mensagem;

    /**
     * Arguments are positional and many share the String type, so callers must keep this exact
     * order; swapping two of them still compiles but stores values in the wrong fields.
     */
    public User(int Id, String Nome, String CpfCnpj, String RgIe, String Cep, String Telefone, String Email, String Senha, String Endereco, String Numero, String Complemento, String Bairro, String Cidade, String Estado, String Pais, int Bloqueado, String TipoPessoa, String Login, String Mensagem){

        id = Id;
        nome = Nome;
        cpfCnpj = CpfCnpj;
        rgIe = RgIe;
        cep = Cep;
        telefone = Telefone;
        email = Email;
        senha = Senha;
        endereco = Endereco;
        numero = Numero;
        complemento = Complemento;
        bairro = Bairro;
        cidade = Cidade;
        estado = Estado;
        pais = Pais;
        bloqueado = Bloqueado;
        tipoPessoa = TipoPessoa;
        login = Login;
        mensagem = Mensagem;
    }
}
