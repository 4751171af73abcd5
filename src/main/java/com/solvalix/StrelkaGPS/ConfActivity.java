/*
 * Activity that displays a fixed privacy notice, in HTML, about the two permissions the app
 * requests and how the account address is used.
 */
package com.solvalix.StrelkaGPS;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class ConfActivity extends android.support.v4.app.FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.conf);
	       TextView tv = (TextView)findViewById(R.id.textView1);
	       // If the layout has no textView1, the screen stays blank instead of failing.
	       if (tv!= null){
	       // Html.fromHtml turns the h4, p and br tags into styled spans, so the whole notice
	       // renders in one TextView.
	       tv.setText(Html.fromHtml("<h4>Политика конфиденциальности</h4><p>В приложении Антирадар Стрелка применяются следующие разрешения:" +
	    		   	   "<br>1. android.permission.READ_PHONE_STATE -" +
	    		   		" Необходимо для работы функции ''звук отключен при телефонном разговоре''." +
	    		   		"<br>2. android.permission.GET_ACCOUNTS -" +
	    		   		" Необходимо для подстановки адреса e-mail при регистрации и при получении пароля от личного кабинета." +
	    		   		"<br>Настоящее приложение использует только гугл-эккаунт (адрес е-мэйл) и использует его исключительно в рамках данного продукта." +
	    		   		"<br>Настоящим документом разработчики гарантируют, что данная информация предназначена только для удобства" +
	    		   		" и ни при каких обстоятельствах не публикуется, не разглашается и не передается третьим лицам.</p>"));
	       }
	}
	

}
